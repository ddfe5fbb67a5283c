package android.support.v7.c.a;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.b.a_2;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.Xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class a
{
  /**
   * Parses a color state list from XML, skipping any leading non-tag events. A document that ends
   * before any start tag raises an XmlPullParserException.
   */
  public static ColorStateList a(Resources resources, XmlPullParser parser, Resources.Theme theme)
    throws IOException, XmlPullParserException
  {
    AttributeSet attrs = Xml.asAttributeSet(parser);
    int type;
    // skip ahead to the first START_TAG (2) or END_DOCUMENT (1)
    do
    {
      type = parser.next();
    } while ((type != 2) && (type != 1));
    if (type != 2) {
      throw new XmlPullParserException("No start tag found");
    }
    return a(resources, parser, attrs, theme);
  }
  
  private static ColorStateList a(Resources resources, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme)
    throws IOException, XmlPullParserException
  {
    String name = parser.getName();
    if (!name.equals("selector")) {
      throw new XmlPullParserException(parser.getPositionDescription() + ": invalid color state list tag " + name);
    }
    return b(resources, parser, attrs, theme);
  }
  
  /**
   * Reads each direct "item" child into one state spec and one color, in document order.
   */
  private static ColorStateList b(Resources resources, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme)
    throws IOException, XmlPullParserException
  {
    // Depth of direct children of the selector. Deeper elements are skipped, and an end tag above
    // this depth closes the selector.
    int innerDepth = parser.getDepth() + 1;
    int[][] stateSpecs = new int[20][];
    int[] colors = new int[stateSpecs.length];
    int count = 0;
    while (true)
    {
      int type = parser.next();
      if (type == 1) {
        break;
      }
      int depth = parser.getDepth();
      if ((depth < innerDepth) && (type == 3)) {
        break;
      }
      if ((type != 2) || (depth > innerDepth) || (!parser.getName().equals("item"))) {
        continue;
      }
      TypedArray array = a(resources, theme, attrs, android.support.v7.b.a.k.ColorStateListItem);
      // An item without a color attribute falls back to the fixed default here.
      int color = array.getColor(android.support.v7.b.a.k.ColorStateListItem_android_color, -65281);
      float alpha = 1.0F;
      // android:alpha wins over the app alpha attribute. With neither, alpha stays 1.0 and the
      // color keeps its own alpha.
      if (array.hasValue(android.support.v7.b.a.k.ColorStateListItem_android_alpha)) {
        alpha = array.getFloat(android.support.v7.b.a.k.ColorStateListItem_android_alpha, 1.0F);
      } else if (array.hasValue(android.support.v7.b.a.k.ColorStateListItem_alpha)) {
        alpha = array.getFloat(android.support.v7.b.a.k.ColorStateListItem_alpha, 1.0F);
      }
      array.recycle();
      int stateCount = 0;
      int attributeCount = attrs.getAttributeCount();
      int[] states = new int[attributeCount];
      int index = 0;
      while (index < attributeCount)
      {
        int attributeNameResource = attrs.getAttributeNameResource(index);
        // Every attribute other than the color and alpha ones is treated as a state.
        if ((attributeNameResource != android.R.attr.color) && (attributeNameResource != android.R.attr.alpha) && (attributeNameResource != android.support.v7.b.a.a_2.alpha))
        {
          // a state attribute set to false is stored negated
          if (!attrs.getAttributeBooleanValue(index, false)) {
            // For example, state_pressed="false" is stored as the negated attribute id.
            attributeNameResource = -attributeNameResource;
          }
          states[stateCount] = attributeNameResource;
          stateCount += 1;
        }
        index += 1;
      }
      // An item with no state attributes yields an empty spec.
      int[] stateSpec = StateSet.trimStateSet(states, stateCount);
      int modulatedColor = a(color, alpha);
      if ((count != 0) && (stateSpec.length == 0)) {}
      colors = c.a(colors, count, modulatedColor);
      stateSpecs = c.a(stateSpecs, count, stateSpec);
      count += 1;
    }
    // Trims the arrays to count. A selector with no items gives an empty list.
    int[] finalColors = new int[count];
    int[][] finalStateSpecs = new int[count][];
    System.arraycopy(colors, 0, finalColors, 0, count);
    System.arraycopy(stateSpecs, 0, finalStateSpecs, 0, count);
    return new ColorStateList(finalStateSpecs, finalColors);
  }
  
  /**
   * Without a theme, attributes are read through Resources alone, so no theme attributes are
   * resolved.
   */
  private static TypedArray a(Resources resources, Resources.Theme theme, AttributeSet attrs, int[] styleable)
  {
    if (theme == null) {
      return resources.obtainAttributes(attrs, styleable);
    }
    return theme.obtainStyledAttributes(attrs, styleable, 0, 0);
  }
  
  // scales the color's alpha channel by the given factor
  private static int a(int color, float alpha)
  {
    // For example, source alpha 255 with factor 0.5 gives round(127.5) = 128.
    return a_2.b(color, Math.round(Color.alpha(color) * alpha));
  }
}
