/*
 * Flattens one page into a raster. The page image is copied into an RGB buffer. Each annotation
 * that passes the burn and privilege filters gets pixel bounds and is added to this panel as an
 * AnnotationContainer child, and the panel then paints those children onto the same buffer. All
 * the work happens in the constructor, so getRenderedImage returns the finished result as soon as
 * construction returns. Annotation coordinates are fractions of the page size, and any missing
 * ones are derived and written back onto the annotation objects.
 */
package imaging.viewer.render;

import imaging.ipm.ImagingRepositoryUtils;
import imaging.viewer.model.document.Page;
import imaging.viewer.model.document.PageAnnotation;

import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataException;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public class PageRenderer extends JPanel {

	private Page page;
	private BufferedImage renderedImage;

	public PageRenderer(Page page, Image pageImage, boolean burnAnnots, boolean onlyRedactions, int dPrivilege, boolean burnAllAnnots) {
		this.page = page;
		int pageWidth = pageImage.getWidth(null);
		int pageHeight = pageImage.getHeight(null);

		renderedImage = new BufferedImage(pageWidth, pageHeight, BufferedImage.TYPE_INT_RGB);

		Graphics2D g2 = (Graphics2D) renderedImage.getGraphics();
		g2.setComposite(AlphaComposite.Src);
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.drawImage(pageImage, 0, 0, null);

		// Clear the layout
		this.setLayout(null);

		for (PageAnnotation annot : page.getRedactOrHighlightOrLine()) {
			// Editable annotations are left out unless burnAnnots is set, and this check runs even
			// when burnAllAnnots is true.
			if (!burnAnnots && annot.isEditable()) {
				continue;
			}
			Report.trace("imaging", "Annotation type is" + annot.getType().getId(), null);
			Report.trace("imaging", "Annotation permission is" + annot.getPermissions().value(), null);
			// burnAllAnnots bypasses both the redaction-only filter and the hidden-permission
			// filter below.
			if (!burnAllAnnots) {

				if (onlyRedactions) {
					if (!annot.getType().getId().equalsIgnoreCase("Redact")) {
						continue;
					}
					try {
						// In redaction-only mode a redaction is skipped when the privilege check
						// returns true; if the check throws, the redaction is still burned.
						if (ImagingRepositoryUtils.getUserAnnotationPrivilege(annot.getPermissions().value(), dPrivilege)) {
							continue;
						}
					} catch (DataException dex) {
						Report.trace("imaging", "Issue with getting user data. Burn the annotation", null);
					} catch (ServiceException ex) {
						Report.trace("imaging", "Issue with getting user data. Burn the annotation", null);
					}
				}

				// Hidden annotations are skipped when the check for the hidden privilege returns
				// false; a failed lookup falls through and burns them.
				if (annot.getPermissions().value().equalsIgnoreCase("hidden") && !onlyRedactions) {
					try {
						if (!ImagingRepositoryUtils.getUserAnnotationPrivilege("hidden", dPrivilege)) {
							continue;
						}
					} catch (DataException dex) {
						Report.trace("imaging", "Issue with getting user data. Burn the annotation", null);
					} catch (ServiceException ex) {
						Report.trace("imaging", "Issue with getting user data. Burn the annotation", null);
					}
				}

			}
			// A zero in any bound counts as unset, so an annotation placed exactly on the left or
			// top edge is also recomputed.
			if (annot.getLocX() == 0 || annot.getLocY() == 0 || annot.getWidth() == 0 || annot.getHeight() == 0) {
				// Derive missing bounds from the stamp image size or a default note size, centred on the annotation
				String imageId = annot.getBgImage();
				float height = 0;
				float width = 0;
				// A stamp uses its cached image size as a page fraction: a 200x100 px image on a
				// 1000x2000 page gives width 0.2 and height 0.05. Notes use 0.1 for both, and
				// anything else, including a stamp missing from the cache, gets 0.
				if (imageId != null && !imageId.isEmpty() && annot.getType().getId().equalsIgnoreCase("stamp")) {
					Image image = ImageCache.getInstance().get(imageId);
					if (image != null) {
						height = image.getHeight(null);
						height /= pageHeight;
						width = image.getWidth(null);
						width /= pageWidth;
					}
				} else if (annot.getType().getId().equalsIgnoreCase("note")) {
					height = .1f;
					width = .1f;
				}
				// With centre (0.5, 0.5), the stamp above gets locX 0.4 and locY 0.475.
				if (annot.getLocX() == 0) {
					annot.setLocX(annot.getCenterX() - (width / 2));
				}
				if (annot.getLocY() == 0) {
					annot.setLocY(annot.getCenterY() - (height / 2));
				}
				if (annot.getWidth() == 0) {
					annot.setWidth(width);
				}
				if (annot.getHeight() == 0) {
					annot.setHeight(height);
				}
			}

			int bwidth = annot.getBorderWidth();

			// Set size and position relative to container size
			// Create new annotation container component
			int left = Math.round(annot.getLocX() * pageWidth - bwidth);
			int top = Math.round(annot.getLocY() * pageHeight - bwidth);
			int width = Math.round(annot.getWidth() * pageWidth + 2 * bwidth);
			int height = Math.round(annot.getHeight() * pageHeight + 2 * bwidth);

			AnnotationContainer c = new AnnotationContainer(annot, left, top, width, height);
			this.add(c);

		}
		// Runs once, after all containers are added, and draws the children into renderedImage
		// through g2 rather than onto a screen.
		paintComponent(g2);

	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		super.paintChildren(g);
	}

	public BufferedImage getRenderedImage() {
		return renderedImage;
	}

	public static Object idcVersionInfo(Object object) {
		return "releaseInfo=dev,releaseRevision=$Rev: 127307 $";
	}
}
