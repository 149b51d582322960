/*
 * Stand-in of the environment-move (test to production) framework that loads and calls the plug-in:
 * its copy and paste commands. java oracle.as.t2p.sdk.T2PRunner copy|paste PLUGIN_CLASS ARCHIVE_DIR
 * key=value ... (the argument beans' fields without their m_ prefix, e.g. sourceDomainLocation=...).
 * copy runs the plug-in's three copy steps and writes the move plan it returns to
 * ARCHIVE_DIR/moveplan.txt, one property a line (componentType|groupType|name=value, groupType empty
 * for the descriptor's own); paste reads that plan, which may be edited, and runs the four paste steps.
 */
package oracle.as.t2p.sdk;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import oracle.as.t2p.sdk.model.bean.CopyArgumentBean;
import oracle.as.t2p.sdk.model.bean.FMWT2PCopyBean;
import oracle.as.t2p.sdk.model.bean.FMWT2PPasteBean;
import oracle.as.t2p.sdk.model.bean.PasteArgumentBean;
import oracle.as.t2p.sdk.model.interfaces.FMWT2PCopyConfig;
import oracle.as.t2p.sdk.model.interfaces.FMWT2PPasteConfig;
import oracle.as.t2p.sdk.model.jaxb.moveplan.ConfigGroup;
import oracle.as.t2p.sdk.model.jaxb.moveplan.ConfigProperty;
import oracle.as.t2p.sdk.model.jaxb.moveplan.MovableComponent;
import oracle.as.t2p.sdk.model.jaxb.moveplan.MoveDescriptor;
import oracle.as.t2p.sdk.model.jaxb.moveplan.MovePlan;

public class T2PRunner
{
  static void setFields(Object bean, String[] args) throws ReflectiveOperationException
  {
    for (int i = 3; i < args.length; i++)
    {
      int eq = args[i].indexOf('=');
      bean.getClass().getField("m_" + args[i].substring(0, eq)).set(bean, args[i].substring(eq + 1));
    }
  }

  static String line(MovableComponent c, String group, ConfigProperty p)
  {
    return c.getComponentType() + "|" + group + "|" + p.getName() + "=" + (p.getValue() == null ? "" : p.getValue());
  }

  public static List<MovableComponent> copy(FMWT2PCopyConfig plugin, File archive, CopyArgumentBean args) throws Exception
  {
    plugin.m_archive = archive;
    FMWT2PCopyBean bean = new FMWT2PCopyBean(args);
    plugin.doCopyConfigValidation(bean);
    List<MovableComponent> components = plugin.doCopyConfig(bean);
    plugin.doPostCopyConfig(bean);
    List<String> lines = new ArrayList<>();
    for (MovableComponent c : (components == null) ? new ArrayList<MovableComponent>() : components)
    {
      for (ConfigProperty p : c.getMoveDescriptor().getConfigProperty())
      {
        lines.add(line(c, "", p));
      }
      for (ConfigGroup g : c.getMoveDescriptor().getConfigGroup())
      {
        for (ConfigProperty p : g.getConfigProperty())
        {
          lines.add(line(c, g.getType(), p));
        }
      }
    }
    archive.mkdirs();
    // This stub writes a plain-text plan, while the real framework writes moveplan.xml through
    // these JAXB move plan classes.
    Files.write(new File(archive, "moveplan.txt").toPath(), lines, StandardCharsets.UTF_8);
    return components;
  }

  /** The plan written by copy. */
  public static MovePlan readPlan(File archive) throws Exception
  {
    MovePlan plan = new MovePlan();
    plan.setMovableComponent(new MovableComponent());
    plan.getMovableComponent().setComponentType("J2EEDomain");
    // Only this plain-text form is read here, never the XML move plan the real framework uses.
    for (String line : Files.readAllLines(new File(archive, "moveplan.txt").toPath(), StandardCharsets.UTF_8))
    {
      String[] parts = line.split("\\|", 3);
      MovableComponent component = null;
      for (MovableComponent c : plan.getMovableComponent().getMovableComponent())
      {
        component = c.getComponentType().equals(parts[0]) ? c : component;
      }
      if (component == null)
      {
        component = new MovableComponent();
        component.setComponentType(parts[0]);
        component.setMoveDescriptor(new MoveDescriptor());
        plan.getMovableComponent().getMovableComponent().add(component);
      }
      List<ConfigProperty> properties = component.getMoveDescriptor().getConfigProperty();
      if (!parts[1].isEmpty())
      {
        ConfigGroup group = null;
        for (ConfigGroup g : component.getMoveDescriptor().getConfigGroup())
        {
          group = g.getType().equals(parts[1]) ? g : group;
        }
        if (group == null)
        {
          group = new ConfigGroup();
          group.setType(parts[1]);
          component.getMoveDescriptor().getConfigGroup().add(group);
        }
        properties = group.getConfigProperty();
      }
      ConfigProperty property = new ConfigProperty();
      int eq = parts[2].indexOf('=');
      property.setName(parts[2].substring(0, eq));
      property.setValue(parts[2].substring(eq + 1));
      properties.add(property);
    }
    return plan;
  }

  public static void paste(FMWT2PPasteConfig plugin, PasteArgumentBean args) throws Exception
  {
    FMWT2PPasteBean bean = new FMWT2PPasteBean(args, readPlan(new File(args.m_archiveLocation)));
    plugin.doPasteConfigValidation(bean);
    plugin.doPrePasteConfig(bean);
    plugin.doPasteConfig(bean);
    plugin.doPostPasteConfig(bean);
  }

  public static void main(String[] args) throws Exception
  {
    Object plugin = Class.forName(args[1]).getDeclaredConstructor().newInstance();
    if (args[0].equals("copy"))
    {
      CopyArgumentBean bean = new CopyArgumentBean();
      setFields(bean, args);
      List<MovableComponent> components = copy((FMWT2PCopyConfig) plugin, new File(args[2]), bean);
      System.out.println("copied " + (components == null ? 0 : components.size()) + " component(s) to " + args[2]);
    }
    else
    {
      PasteArgumentBean bean = new PasteArgumentBean();
      bean.m_archiveLocation = args[2];
      setFields(bean, args);
      paste((FMWT2PPasteConfig) plugin, bean);
      System.out.println("pasted from " + args[2]);
    }
  }
}
