/*
 * ImageView that recolors its content with a ColorMatrix filter picked by a numeric color mode:
 * normal, grayscale, inverted, or inverted at half contrast. applyColorMatrix builds the contrast
 * and brightness matrix that mode 0 uses when AppConfig.isEinkReader is set.
 */
package unnamed;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.widget.ImageView;

public final class TintedImageView extends ImageView
{
	public TintedImageView(Context context)
	{
		super(context);
		if ("nwe".equals("eink"))
		{	
			ColorMatrix mat = new ColorMatrix();
			applyColorMatrix(mat, 30, -40);
			this.setColorFilter(new ColorMatrixColorFilter(mat));
		}
	}
 
	@Override
    public final boolean isOpaque() {
		return true;
    }

	/**
	 * Any mode outside 0 to 3, and mode 0 when not on an eink reader, passes a null filter, which
	 * removes any earlier tint.
	 */
	public final void setColorMode(int colorMode)
	{
		ColorMatrixColorFilter filter = null;
		ColorMatrix mat;
		switch (colorMode)
		{
			case 0:
				if (AppConfig.isEinkReader)
				{
					ColorMatrix grayscaleTint = new ColorMatrix();
					applyColorMatrix(grayscaleTint, 30, -40); 					
					filter = new ColorMatrixColorFilter(grayscaleTint);
				}
				break;
			case 1:
				// grayscale
				mat=new ColorMatrix();
				// Each output channel is a weighted sum of the input red, green and blue, so the
				// three come out nearly equal and the image turns gray; alpha passes through.
				mat.set(new float[] { .204f,.687f,.07f,0,0, .199f,.67f,.068f,0,0, .186f,.617f,.063f,0,0, 0,0,0,1,0 });
				filter = new ColorMatrixColorFilter(mat);
				break;
			case 2: // invert colors
				mat=new ColorMatrix();
/*				[ -1   0   0   0  255  ]
				[  0  -1   0   0  255  ]
				[  0   0  -1   0  255  ]
				[  0   0   0   1    0  ]
*/					
				mat.set(new float[] { -1,0,0,0,255, 0,-1,0,0,255, 0,0,-1,0,255, 0,0,0,1,0 });
				filter = new ColorMatrixColorFilter(mat);
				break;
			case 3: // invert colors at half contrast
				mat=new ColorMatrix();
				// Each channel becomes 128 - x/2, so white maps to 0.5 and black to 128 and the
				// inverted image spans only half the range.
				mat.set(new float[] { -.5f,0,0,0,128, 0,-.5f,0,0,128, 0,0,-.5f,0,128, 0,0,0,1,0 });
				filter = new ColorMatrixColorFilter(mat);
				break;
		}
		this.setColorFilter(filter);
	}

	/**
	 * Scales each color channel by ((contrast+100)/100)^2 around the midpoint and adds
	 * scale*brightness, leaving alpha alone. For contrast 30 and brightness -40 the scale is 1.69
	 * and translate is (-0.845+0.5)*255 + 1.69*-40, about -155.6. A channel of 200 then becomes
	 * about 182 and one of 100 about 13, with results clamped to 0..255.
	 */
	public static void applyColorMatrix(ColorMatrix cm, float contrast, float brightness) 
	{ //contrast percentage and brightness
		float c = (float) Math.pow((contrast + 100) / 100, 2);
		float scale = c;
		float translate = (-0.5f * scale + 0.5f) * 255f + scale * brightness;
		float[] mat =
			{
				scale, 0, 0, 0, translate,
				0, scale, 0, 0, translate,
				0, 0, scale, 0, translate,
				0, 0, 0, 1, 0 };
		cm.set(mat);
	}

}
