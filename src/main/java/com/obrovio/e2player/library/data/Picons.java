package com.obrovio.e2player.library.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Xml;

import au.com.norvovo.player2.R;

import com.obrovio.e2player.library.database.Address;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class Picons {

	private List<Picon> mPicons;
	private Context mContext;

	/**
	 * Shared by all callers. getPicon reads its picon folder, so setAddress must run before any
	 * getPicon call.
	 */
	private static Address mCurrentAddress;
	private static Typeface mTypeface = null;
	private static Typeface mTypefaceBold = null;

	/**
	 * Decoded on the first buildPicon call and kept, while the typefaces above are reloaded on
	 * every call.
	 */
	private static Bitmap mHDBadgeBitmap = null;

	public Picons(final Context context) {
		mContext = context;
		mPicons = new ArrayList<>();
		// An unreadable asset gives empty text from getXml, its parse fails inside parseXML, and
		// the list stays empty.
		parseXML(getXml("picons/picons.xml"));
	}

	public static String getPiconReference(final String serviceReference) {
		// Turns a service reference into a file base name: "1:0:1:" becomes "1_0_1_" and then
		// "1_0_1". Only one trailing underscore is dropped.
		String tmpRef = serviceReference.replace(':', '_');
		if (tmpRef.endsWith("_")) {
			tmpRef = tmpRef.substring(0, tmpRef.length()-1);
		}
		return tmpRef;
	}

	public static void setAddress(final Address address) {
		mCurrentAddress = address;
	}

	public static Drawable getPicon(final Context context, final Service service) {
		InputStream ims = null;
		String path = mCurrentAddress.getPiconPath();
		// A blank or missing folder falls back to the first known folder, with XML entries listed
		// before storage ones.
		if (path == null || path.trim().isEmpty()) {
			List<Picon> picons = getPiconsPaths(context);
			if (picons.size() > 0) {
				path = picons.get(0).getPath();
			}
		}

		if (path != null && path.startsWith("assets://")) {
			try {
				String assetsPath = path.substring(9) + "/" +  Picons.getPiconReference(service.getReference()) + ".png";
				ims = context.getAssets().open(assetsPath);
			} catch (IOException ignore){}
			if (ims != null) {
				Drawable drawable = Drawable.createFromStream(ims, null);
				try {
					ims.close();
				} catch (IOException ignore) {}
				return drawable;
			}
		} else if (path != null) {
			// Any other non-null path is a file-system folder. A missing or unreadable file falls
			// through to the drawn picon.
			File file = new File(path + "/" + Picons.getPiconReference(service.getReference()) + ".png");
			FileInputStream inputStream;
			try {
				inputStream = new FileInputStream(file);
				Drawable drawable = Drawable.createFromStream(inputStream, null);
				inputStream.close();
				return drawable;
			} catch (IOException ignore) {}
		}
		// Reached when no image could be opened, or no folder is known. A text picon is drawn at the
		// default dimensions instead.
		return new BitmapDrawable(context.getResources(), buildPicon(
				context, service,
				context.getResources().getDimensionPixelSize(R.dimen.e2player_picon_default_width),
				context.getResources().getDimensionPixelSize(R.dimen.e2player_picon_default_height)));
	}

	/**
	 * Each call parses the asset XML again through a new instance. It then appends one entry per
	 * item in the e2player folder, named after that item. A missing folder gives a null listFiles
	 * and adds nothing.
	 */
	public static List<Picon> getPiconsPaths(final Context context) {
		Picons picons = new Picons(context);
		List<Picon> paths = picons.getPicons();

		String root_sd = Environment.getExternalStorageDirectory().toString();
		File file = new File(root_sd + "/e2player");
		File list[] = file.listFiles();

		if(list != null){
			for (int i=0; i < list.length; i++) {
				Picon picon = new Picon();
				picon.setName(list[i].getName());
				picon.setPath(list[i].getPath());
				paths.add(picon);
			}
		}
		return paths;
	}

	public static String getNameFromPath(final Context context, final String path) {
		final List<Picon> paths = getPiconsPaths(context);

		// Compares trimmed paths and returns the first match's name. A null path or no match gives
		// an empty string.
		for(int i=0;i<paths.size();i++) {
			if((paths.get(i) != null) && (paths.get(i).getPath()!= null) && (path != null) && (paths.get(i).getPath().trim().equals(path.trim())) )
			{
				return(paths.get(i).getName());
			}
		}
		return "";
	}

	private static Bitmap buildPicon(final Context context, final Service service, final int piconWidth, final int piconHeight){
		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		paint.setTextAlign(Align.CENTER);

		mTypeface = TypefaceUtils.load(context.getAssets(), "fonts/helveticaneuebold-webfont.ttf");
		mTypefaceBold = Typeface.create(mTypeface, Typeface.BOLD);
		paint.setTypeface(mTypeface);


		Bitmap output = Bitmap.createBitmap(piconWidth, piconHeight, Bitmap.Config.ARGB_8888);

		// Insets 1 px at top and left and 6 at right and bottom. A 220×132 bitmap gives a 213×125
		// area and a base font size of (int)(125 × 0.3) = 37.
		final Rect backRect = new Rect(1, 1, output.getWidth() - 6, output.getHeight() - 6);
		Canvas canvas = new Canvas(output);

		if (mHDBadgeBitmap == null) {
			mHDBadgeBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.picon_hd_badge);
		}

		int baseFontSize = (int) (backRect.height() * 0.3);
		int fontSize;

		String name = service.getName().toUpperCase(Locale.getDefault()).trim();
		boolean secondRow =  false;
		boolean ishd = false;
		String plusValue = null;

		// HD markers are stripped and remembered for the badge, so "NEWS 24 HD" becomes "NEWS 24".
		// Only the first matching rule applies.
		if ((name.length() > 2) && (name.substring(name.length() - 2, name.length()).equals("HD"))) {
			name = name.substring(0, name.length() - 2).trim();
			ishd = true;
		}
		else if ((name.length() > 3) && (name.indexOf(" HD ")  >= 0)) {
			name = name.replace(" HD ", " ");
			ishd = true;
		}
		else if ((name.length() > 3) && (name.indexOf("HD ")  >= 0)) {
			name = name.replace("HD ", " ");
			ishd = true;
		}

		// A " +" suffix is split off, so "MOVIES +1" gives name "MOVIES" and plusValue "+1".
		if (name.lastIndexOf(" +")  > 0) {
			plusValue = name.substring(name.indexOf('+')).trim();
			name = name.substring(0,name.indexOf('+')).trim();
		}

		String firstRowName = "";
		String secondRowName = "";

		// A name splits at its first space into two rows only if the rest has at least two
		// characters. "NEWS 24" gives "NEWS" over "24", while "NEWS X" stays one row.
		if (name.indexOf(' ')  > 0) {
			firstRowName = name.substring(0, name.indexOf(' ')).trim();
			secondRowName = name.substring(name.indexOf(' ') + 1).trim();

			if (secondRowName.length() > 1) {
				secondRow = true;
			} else {
				firstRowName ="";
				secondRowName="";
			}
		}

		if (firstRowName.isEmpty()){
			firstRowName = name;
		}

		paint.setTextAlign(Align.CENTER);
		paint.setColor(0xFF222222);
		fontSize = baseFontSize;
		paint.setTextSize(fontSize);

		// Shrinks the text one pixel at a time until it fits 90% of the width or the size reaches
		// 10.
		while ((paint.measureText(firstRowName) > backRect.width() * 0.9) && (fontSize > 10)) {
			fontSize -=1;
			paint.setTextSize(fontSize);
		}

		int x = backRect.width() / 2 + 1;
		// Baselines use integer fontSize / 3. With height 125 and size 37, a single row sits at
		// (int)(62.5 + 12 + 2) = 76, and the first of two rows at (int)(50 + 12 + 2) = 64.
		int y = (int) ((backRect.height() * 0.5) + (fontSize / 3) + 2);

		if (secondRow) {
			y = (int) ((backRect.height() * 0.4) + (fontSize / 3) + 2);
		}
		canvas.drawText(firstRowName, x, y, paint);

		if (secondRow) {
			x = backRect.width() / 2 + 1;
			fontSize = (int) (baseFontSize * 0.7);

			// When a plus value will sit on the right, the second row is left-aligned at 10% of
			// the width.
			if (plusValue != null){
				paint.setTextAlign(Align.LEFT);
				x = (int) (backRect.width() * 0.1);
			}

			paint.setTextSize(fontSize);

			while ((paint.measureText(secondRowName) > backRect.width() * 0.8) && (fontSize > 10)) {
				fontSize -=1;
				paint.setTextSize(fontSize);
			}

			paint.setColor(0xFF444444);
			// height / 3 is integer division: 125 / 3 = 41, and 41 × 2.3 is about 94.3 before the
			// font term.
			y = (int) ((backRect.height() / 3 * 2.3) + (fontSize / 3) + 2);
			canvas.drawText(secondRowName, x, y, paint);
		}
		// Drawn right-aligned at 95% of the width in bold, on the lower baseline, whether or not
		// there is a second row. The regular typeface is restored afterwards.
		if (plusValue != null){
			x = (int) (backRect.width() * 0.95);
			fontSize = (int) (baseFontSize * 0.9);
			y = (int) ((backRect.height() / 3 * 2.3) + (fontSize / 3) + 2);
			paint.setTextAlign(Align.RIGHT);
			paint.setTextSize(fontSize);
			paint.setColor(0xFF444444);
			paint.setTypeface(mTypefaceBold);
			canvas.drawText(plusValue, x, y, paint);
			paint.setTypeface(mTypeface);
		}

		if (ishd) {
			int hdIconWidth = (int) (backRect.width() * 0.4);
			int hdIconHeight = (int) (hdIconWidth * 0.9);

			// The badge is 40% of the width wide and 90% of that tall, at the top. For width 213
			// it is 85×76 at x = (int)(213 − 72.25) = 140, reaching x 225, past the inset area.
			x = (int) (backRect.width() - (hdIconWidth * 0.85));
			y = (int) (backRect.height() * 0.0);

			final Rect r = new Rect(x, y, x + hdIconWidth, y + hdIconHeight);

			paint.setShadowLayer(0, 0, 0, 0);
			paint.setAlpha(0xFF);

			canvas.drawBitmap(mHDBadgeBitmap, null, r, paint);
		}

		return output;
	}

	private String getXml(String filename) {
		String content = "";
		InputStream inputStream;
		int size = 0;
		byte[] buffer = null;
		try {
			inputStream = mContext.getAssets().open(filename);
			// available() sets the buffer size and a single read fills it. The bytes become text
			// in the platform's default charset.
			size = inputStream.available();
			buffer = new byte[size];
			inputStream.read(buffer);
			inputStream.close();
			content = new String(buffer);
		} catch (IOException ignore) {}
		return content;
	}

	private void parseXML(final String xml) {
		XmlPullParser parser = Xml.newPullParser();
		Picon picon = null;
		try {
			parser.setInput(new StringReader(xml));
			parser.nextTag();
			// Each <picon> start tag stores the entry in progress and opens a new one. <name> and
			// <folder> text fill the open entry, and tags before the first <picon> are ignored.
			// The last entry is stored after the loop, and on an exception only entries already
			// stored remain.
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if (name.equals("picon")) {
					if (picon != null) {
						mPicons.add(picon);
					}
					picon = new Picon();
				}
				else if (name.equals("name")) {
					if (picon != null) {
						picon.setName(parser.nextText().trim());
					}
				}
				else if (name.equals("folder")) {
					if (picon != null) {
						picon.setPath(parser.nextText().trim());
					}
				}
			}
			if (picon != null) {
				mPicons.add(picon);
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public List<Picon> getPicons() {
		return mPicons;
	}
}
