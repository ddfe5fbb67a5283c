package android.support.v7.d.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws three bars that morph into an arrow as progress k_2 goes from 0 to 1.
 */
public class b
  extends Drawable
{
  // angle of the arrow head in radians
  private static final float b = (float)Math.toRadians(45.0D);
  // gap between the bars
  private float f;
  // whether the bars spin while morphing
  private boolean g;
  // morph progress from bars (0) to arrow (1)
  private float k_2;
  // inset of the middle bar at the arrow tip
  private float l;
  private final Paint a_4 = new Paint();
  private final Path h = new Path();
  private boolean j_2 = false;
  // arrow direction mode
  private int m = 2;
  // intrinsic size
  private final int i;
  // bar length
  private float d;
  // arrow head length
  private float c;
  // arrow shaft length
  private float e;
  
  public b(Context context)
  {
    // Butt caps keep each stroke ending exactly at its computed endpoint.
    this.a_4.setStyle(Paint.Style.STROKE);
    this.a_4.setStrokeJoin(Paint.Join.MITER);
    this.a_4.setStrokeCap(Paint.Cap.BUTT);
    this.a_4.setAntiAlias(true);
    TypedArray array = context.getTheme().obtainStyledAttributes(null, android.support.v7.b.a.k.DrawerArrowToggle, android.support.v7.b.a.a_2.drawerArrowStyle, android.support.v7.b.a.j.Base_Widget_AppCompat_DrawerArrowToggle);
    a(array.getColor(android.support.v7.b.a.k.DrawerArrowToggle_color, 0));
    a(array.getDimension(android.support.v7.b.a.k.DrawerArrowToggle_thickness, 0.0F));
    a(array.getBoolean(android.support.v7.b.a.k.DrawerArrowToggle_spinBars, true));
    b(Math.round(array.getDimension(android.support.v7.b.a.k.DrawerArrowToggle_gapBetweenBars, 0.0F)));
    // drawableSize serves as both intrinsic width and height.
    this.i = array.getDimensionPixelSize(android.support.v7.b.a.k.DrawerArrowToggle_drawableSize, 0);
    this.d = Math.round(array.getDimension(android.support.v7.b.a.k.DrawerArrowToggle_barLength, 0.0F));
    this.c = Math.round(array.getDimension(android.support.v7.b.a.k.DrawerArrowToggle_arrowHeadLength, 0.0F));
    this.e = array.getDimension(android.support.v7.b.a.k.DrawerArrowToggle_arrowShaftLength, 0.0F);
    array.recycle();
  }
  
  /**
   * Each setter invalidates only when the value actually changes.
   */
  public void a(int color)
  {
    if (color != this.a_4.getColor())
    {
      this.a_4.setColor(color);
      invalidateSelf();
    }
  }
  
  public void a(float thickness)
  {
    if (this.a_4.getStrokeWidth() != thickness)
    {
      this.a_4.setStrokeWidth(thickness);
      // For example, thickness 4 gives 2 × cos 45° ≈ 1.41.
      this.l = ((float)(thickness / 2.0F * Math.cos(b)));
      invalidateSelf();
    }
  }
  
  public void b(float gap)
  {
    if (gap != this.f)
    {
      this.f = gap;
      invalidateSelf();
    }
  }
  
  public void a(boolean spin)
  {
    if (this.g != spin)
    {
      this.g = spin;
      invalidateSelf();
    }
  }
  
  public void b(boolean flipped)
  {
    if (this.j_2 != flipped)
    {
      this.j_2 = flipped;
      invalidateSelf();
    }
  }
  
  @Override
  public void draw(Canvas canvas)
  {
    Rect bounds = getBounds();
    boolean flip;
    // Modes 0 and 1 fix the direction. Mode 3 and the default (m starts at 2) compare the result
    // of g(this).
    switch (this.m)
    {
    case 0: 
      flip = false;
      break;
    case 1: 
      flip = true;
      break;
    case 3: 
      flip = android.support.v4.b.a.a.g(this) == 0;
      break;
    default: 
      flip = android.support.v4.b.a.a.g(this) == 1;
      break;
    }
    // Diagonal of a square with side c. For example, c = 8 gives about 11.31.
    float headBarLength = (float)Math.sqrt(this.c * this.c * 2.0F);
    float headLength = a(this.d, headBarLength, this.k_2);
    float shaftLength = a(this.d, this.e, this.k_2);
    float shaftInset = Math.round(a(0.0F, this.l, this.k_2));
    float headAngle = a(0.0F, b, this.k_2);
    float rotation = a(flip ? 0.0F : -180.0F, flip ? 180.0F : 0.0F, this.k_2);
    float headDx = Math.round(headLength * Math.cos(headAngle));
    float headDy = Math.round(headLength * Math.sin(headAngle));
    this.h.rewind();
    // Moves the outer bars from gap plus stroke apart at 0 to -l at 1, so the head lines overlap
    // at the tip.
    float barOffset = a(this.f + this.a_4.getStrokeWidth(), -this.l, this.k_2);
    float startX = -shaftLength / 2.0F;
    this.h.moveTo(startX + shaftInset, 0.0F);
    this.h.rLineTo(shaftLength - shaftInset * 2.0F, 0.0F);
    this.h.moveTo(startX, barOffset);
    this.h.rLineTo(headDx, headDy);
    this.h.moveTo(startX, -barOffset);
    this.h.rLineTo(headDx, -headDy);
    this.h.close();
    // save and restore keep the translate and rotate from leaking into later drawing.
    canvas.save();
    float strokeWidth = this.a_4.getStrokeWidth();
    // The integer division keeps the offset even. For example, height 24, stroke 2, gap 3:
    // (24-6-6)/4*2 = 6, plus 3+3 gives 12.
    float centerY = (float)((float)((int)(bounds.height() - 3.0F * strokeWidth - this.f * 2.0F) / 4 * 2) + (strokeWidth * 1.5D + this.f));
    canvas.translate(bounds.centerX(), centerY);
    if (this.g) {
      // The spin direction reverses when flip and j_2 differ.
      canvas.rotate((flip ^ this.j_2 ? -1 : 1) * rotation);
    } else if (flip) {
      canvas.rotate(180.0F);
    }
    canvas.drawPath(this.h, this.a_4);
    canvas.restore();
  }
  
  @Override
  public void setAlpha(int alpha)
  {
    if (alpha != this.a_4.getAlpha())
    {
      this.a_4.setAlpha(alpha);
      invalidateSelf();
    }
  }
  
  @Override
  public void setColorFilter(ColorFilter colorFilter)
  {
    this.a_4.setColorFilter(colorFilter);
    invalidateSelf();
  }
  
  @Override
  public int getIntrinsicHeight()
  {
    return this.i;
  }
  
  @Override
  public int getIntrinsicWidth()
  {
    return this.i;
  }
  
  @Override
  public int getOpacity()
  {
    return -3;
  }
  
  /**
   * Meant for 0 to 1. Other values extrapolate linearly.
   */
  public void c(float progress)
  {
    if (this.k_2 != progress)
    {
      this.k_2 = progress;
      invalidateSelf();
    }
  }
  
  // linear interpolation between two values
  private static float a(float from, float to, float fraction)
  {
    // For example, a(0, 180, 0.25) = 45.
    return (to - from) * fraction + from;
  }
}
