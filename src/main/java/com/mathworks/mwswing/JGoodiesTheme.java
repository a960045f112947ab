package com.mathworks.mwswing;

import com.jgoodies.looks.plastic.theme.ExperienceBlue;

/**
 * The Plastic theme used on X Windows (loaded by name by {@link MJStartup}): the JGoodies
 * Experience Blue theme, neutral controls with blue selections.
 */
public class JGoodiesTheme extends ExperienceBlue
{
}
