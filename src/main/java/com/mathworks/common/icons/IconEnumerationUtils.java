package com.mathworks.common.icons;

import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * Finds the icons of the icon enumerations by name. An icon is a resource beside its
 * enumeration, {@code resources/<lower-case constant name>.gif}.
 */
public final class IconEnumerationUtils {

    private static final Map<Enum<?>, ImageIcon> sIcons = new HashMap<Enum<?>, ImageIcon>();

    private IconEnumerationUtils() {
    }

    static synchronized ImageIcon getIcon(Enum<?> constant) {
        ImageIcon icon = sIcons.get(constant);
        if (icon == null) {
            icon = new ImageIcon(constant.getDeclaringClass().getResource(
                    "resources/" + constant.name().toLowerCase() + ".gif"));
            sIcons.put(constant, icon);
        }
        return icon;
    }

    /**
     * @param name an enumeration of this package and its constant, such as "CommonIcon.COPY"
     * @return the icon, or null when there is no such constant
     */
    public static ImageIcon findCommonIcon(String name) {
        return findIcon(IconEnumerationUtils.class.getPackage().getName(), name);
    }

    /**
     * @param pkg  the package that holds the enumeration
     * @param name the enumeration and its constant, such as "MoveIcon.MOVE_LEFT"
     * @return the icon, or null when there is no such enumeration or constant
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static ImageIcon findIcon(String pkg, String name) {
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        try {
            Class cls = Class.forName(pkg + "." + name.substring(0, dot));
            return cls.isEnum() ? getIcon(Enum.valueOf(cls, name.substring(dot + 1))) : null;
        } catch (ClassNotFoundException | IllegalArgumentException e) {
            return null;
        }
    }
}
