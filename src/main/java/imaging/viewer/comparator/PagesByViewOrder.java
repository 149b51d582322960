/*
 * Orders pages ascending by view order for use in sorting, with one shared instance held in a
 * static field.
 */
package imaging.viewer.comparator;

import imaging.viewer.model.document.Page;

import java.util.Comparator;

/**
 * Comparator for two Page objects by their view order. This can be used in
 * Collections.sort(...) or Arrays.sort(...)
 */
public class PagesByViewOrder implements Comparator<Page> {

    public static Comparator<Page> instance = new PagesByViewOrder();

    @Override
    public int compare(Page obj1, Page obj2) {
        int retVal = 0;
        // If either page is null the result is 0, so a null page compares equal to everything. For
        // example, view orders 3 and 7 give -4, which places the first page before the second.
        if (obj1 != null && obj2 != null) {
            retVal = obj1.getViewOrder() - obj2.getViewOrder();
        }
        return retVal;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 119080 $";
    }

}
