package com.cysadex.util;

import com.cysadex.log.Logger;

import java.util.Arrays;

public class Strings
{
  private static final Logger log = new Logger(Strings.class);
  /**
   * NUL separator; items must not contain "\0".
   */
  private static final String STRING_SEPARATOR = "\0";

  private Strings()
  {
  }

  public static boolean isEmpty(CharSequence str)
  {
    return str == null || str.length() == 0;
  }

  public static boolean areEmptyOrEqual(String str1, String str2)
  {
    if(str1 == null)
    {
      return isEmpty(str2);
    }
    // Null and "" count as equal.
    return (isEmpty(str1) && isEmpty(str2)) || str1.equals(str2);
  }

  public static String convertArrayToCommaDelimitedString(Object[] array)
  {
    String temp =  Arrays.toString(array);
    // Strips the brackets and all spaces, including spaces inside elements: ["a","b c"] gives
    // "a,bc".
    return temp.substring(1, temp.length() - 1).replaceAll(" ","" );
  }

  public static boolean[] convertCommaSeparatedStringToBooleanArray(String booleanArrayString)
  {
    log.v("Converting ", booleanArrayString, " to boolean array");
    // Matching is case-insensitive and anything else is false: "TRUE,yes" gives [true,false].
    // Trailing empty entries are dropped by split.
    String[] booleanStrings = booleanArrayString.split(",");
    boolean[] booleanArray = new boolean[booleanStrings.length];

    for (int i = 0; i < booleanStrings.length; i++)
    {
      //Boolean.valueOf should set booleanArray[i] to true if
      //booleanStrings[i].equalsIgnoreCase("true")
      booleanArray[i] = Boolean.valueOf(booleanStrings[i]);
      log.v("Entry ", i, " of boolean array is ", booleanArray[i]);
    }

    return booleanArray;
  }

  /**
   * Add an item to a list of items separated by Strings.STRING_SEPARATOR
   * @param item the item to add to the list of items
   * @param list the list of items separated by Strings.STRING_SEPARATOR
   * @return a string representing the list of items with the item added
   */
  public static String addItemToSeparatedString(String item, String list)
  {
    // Check that the string we're adding isn't already in the list
    if(isValueInSeparatedString(item, list))
    {
      return list;
    }
    // Adding "b" to "a" gives "a\0b"; to an empty or null list gives "b". Duplicates are never
    // added.
    StringBuilder separatedList = new StringBuilder(Strings.isEmpty(list) ? "" : list + STRING_SEPARATOR).append(item);
    return separatedList.toString();
  }

  /**
   * Remove an item from a list of items separated by Strings.STRING_SEPARATOR
   * @param item the item to remove from the list
   * @param list the list of items separated by Strings.STRING_SEPARATOR
   * @return a string representing the list with the item removed
   */
  public static String removeItemFromSeparatedString(String item, String list)
  {
    if (isValueInSeparatedString(item, list))
    {
      // Return a string representing the list of items with the item removed
      list = (STRING_SEPARATOR + list + STRING_SEPARATOR).replace(STRING_SEPARATOR + item + STRING_SEPARATOR, STRING_SEPARATOR);
      // At most one separator is trimmed from each end.
      if((list.length() > 0) && list.charAt(list.length()-1) == STRING_SEPARATOR.charAt(0))
      {
        log.d("Remove the separator off the end");
        list = list.substring(0, list.length() -1);
      }
      if((list.length() > 0) && list.charAt(0) == STRING_SEPARATOR.charAt(0))
      {
        log.d("Remove the separator off the beginning");
        list = list.substring(1, list.length());
      }
    }
    return list;
  }

  /**
   * Return true if the item appears in the list separated by STRING_SEPARATOR, false otherwise
   * @param item the item to check if it's in the list
   * @param list the list of items separated by Strings.STRING_SEPARATOR
   * @return a boolean
   */
  private static boolean isValueInSeparatedString(String item, String list)
  {
    // Wrapping prevents partial matches, so "a" is not found in "ab\0c".
    return (STRING_SEPARATOR + list + STRING_SEPARATOR).contains(STRING_SEPARATOR + item + STRING_SEPARATOR);
  }

  /**
   * Converts a String separated by Strings.STRING_SEPARATOR to an array of items
   * @param list the string to split into an array
   * @return the array of items
   */
  public static String[] convertSeparatedStringToArray(String list)
  {
    String[] items = new String[0];
    if (!Strings.isEmpty(list))
    {
      // Trailing empty items are dropped by split.
      items = list.split(STRING_SEPARATOR);
    }
    return items;
  }
}
