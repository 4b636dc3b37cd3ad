/*
 * Comparator whose mode fixes the argument type. Mode 0 orders ColorFrame objects by ascending
 * key, and every other mode orders File objects by name in String natural order. Arguments of the
 * wrong type for the mode throw ClassCastException.
 */
package app.alnelix.login;

import java.io.File;
import java.util.Comparator;

public final class MultiComparator implements Comparator {
    public final int mode;

    public MultiComparator(int type) {
        this.mode = type;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.mode) {
            case 0:
                Integer num = ((ColorFrame) obj).key;
                Integer num2 = ((ColorFrame) obj2).key;
                return num == num2 ? 0 : num.compareTo(num2);
            case 1:
                String name = ((File) obj).getName();
                String name2 = ((File) obj2).getName();
                // A null name sorts first. Names compare by char value, so "B.dng" comes before
                // "a.dng" and "raw-10" before "raw-2".
                return name == name2 ? 0 : name == null ? -1 : name2 == null ? 1 : name.compareTo(name2);
            default:
                String name3 = ((File) obj).getName();
                String name4 = ((File) obj2).getName();
                return name3 == name4 ? 0 : name3 == null ? -1 : name4 == null ? 1 : name3.compareTo(name4);
        }
    }
}
