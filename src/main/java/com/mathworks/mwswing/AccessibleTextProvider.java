package com.mathworks.mwswing;

/**
 * Interface that allows composite MJComponents to return the text that is displayed within text areas make up the component.
 */
public interface AccessibleTextProvider
{
    /**
     * Returns a string representing the contents of the component between the indexes provided. 
     * @param  startIndex  start of string index
     * @param  endIndex  end of string index
     * @return String of characters between start and end indexes
     */
    public String getAccessibleText( int startIndex, int endIndex );
}
