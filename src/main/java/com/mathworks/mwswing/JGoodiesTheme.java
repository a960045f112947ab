package com.mathworks.mwswing;

import com.jgoodies.looks.plastic.PlasticTheme;

import javax.swing.plaf.ColorUIResource;

/**
 * The Plastic theme used on X Windows (loaded by name by {@link MJStartup}): neutral gray controls
 * with blue selections.
 */
public class JGoodiesTheme extends PlasticTheme
{
    private static final ColorUIResource PRIMARY1 = new ColorUIResource(49, 106, 197);
    private static final ColorUIResource PRIMARY2 = new ColorUIResource(130, 160, 210);
    private static final ColorUIResource PRIMARY3 = new ColorUIResource(190, 210, 235);
    private static final ColorUIResource SECONDARY1 = new ColorUIResource(128, 128, 128);
    private static final ColorUIResource SECONDARY2 = new ColorUIResource(180, 180, 180);
    private static final ColorUIResource SECONDARY3 = new ColorUIResource(236, 233, 216);

    @Override
    public String getName()
    {
        return "JGoodies";
    }

    @Override
    protected ColorUIResource getPrimary1()
    {
        return PRIMARY1;
    }

    @Override
    protected ColorUIResource getPrimary2()
    {
        return PRIMARY2;
    }

    @Override
    protected ColorUIResource getPrimary3()
    {
        return PRIMARY3;
    }

    @Override
    protected ColorUIResource getSecondary1()
    {
        return SECONDARY1;
    }

    @Override
    protected ColorUIResource getSecondary2()
    {
        return SECONDARY2;
    }

    @Override
    protected ColorUIResource getSecondary3()
    {
        return SECONDARY3;
    }

    @Override
    public ColorUIResource getMenuItemSelectedBackground()
    {
        return PRIMARY1;
    }

    @Override
    public ColorUIResource getMenuItemSelectedForeground()
    {
        return getWhite();
    }

    @Override
    public ColorUIResource getFocusColor()
    {
        return PRIMARY2;
    }
}
