/*
 * Builds M3G textures from stored files, either a PNG or JPEG image or a paletted image described
 * by .pix, .pal and .inf files. It keeps the last result in texture, together with a flag byte
 * read from the .inf file.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;

public final class TextureLoader 
{
	public Texture2D texture;
	private int[] extraFlags = { 1 };

	private static final String[] extensions = {".png", ".jpg", ".pix"};

	/**
	 * Tries .png, then .jpg, then the .pix set, and returns the first that loads, or null if none
	 * does.
	 */
	private static Texture2D loadAny(String path, int[] extraFlags) 
	{
		for (int i = 0; i < extensions.length; i++) 
		{
			Texture2D tex;
			if (extensions[i].endsWith(".pix")) 
			{
				if ( (tex = loadPixTexture(path, null, extraFlags)) != null) 
				{
					return tex;
				}
			} 
			else 
			{
				if ( (tex = loadImage(path, extensions[i])) != null) 
				{
					return tex;
				}
			}
		}
		return null;
	}

	public final String[] getExtensions() 
	{
		return extensions;
	}

	private static Texture2D loadPixTexture(String path, String palettePath, int[] extraFlags) 
	{
		try 
		{
			if (palettePath == null) 
			{
				palettePath = path;
			}
			// The .inf data is indexed before the null check, so if readBytes returns null for it,
			// the exception is caught and null is returned.
			byte[] palData = GameStorage.readBytes(palettePath + ".pal");
			byte[] pixData = GameStorage.readBytes(path + ".pix");
			byte[] infoData = GameStorage.readBytes(path + ".inf");

			// Width and height are little-endian 32-bit integers in bytes 0 to 3 and 4 to 7.
			int width = ((infoData[0] & 0xFF) << 0) | ((infoData[1] & 0xFF) << 8) | ((infoData[2] & 0xFF) << 16) | ((infoData[3] & 0xFF) << 24);
			int height = ((infoData[4] & 0xFF) << 0) | ((infoData[5] & 0xFF) << 8) | ((infoData[6] & 0xFF) << 16) | ((infoData[7] & 0xFF) << 24);

			if (extraFlags != null && extraFlags.length > 0) 
			{
				// Byte 8 is stored before the pixel and palette check, so the flag can change even
				// when null is returned.
				extraFlags[0] = infoData[8];
			}

			if (pixData == null || palData == null) 
			{
				return null;
			}

			Image2D image2D = new Image2D(100, width, height, pixData, palData);
			Texture2D texture = new Texture2D(image2D);
			texture.setBlending(228);
			texture.setFiltering(208, 210);
			texture.setWrapping(241, 241);
			return texture;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return null;
		}
	}

	private static Texture2D loadImage(String path, String extension) 
	{
		try 
		{
			byte[] data;
			if ( (data = GameStorage.readBytes(path + extension)) == null) 
			{
				return null;
			}

			Image img = Image.createImage(data, 0, data.length);
			Image2D image2D = new Image2D(100, img);
			Texture2D texture = new Texture2D(image2D);
			texture.setBlending(228);
			texture.setFiltering(208, 210);
			texture.setWrapping(241, 241);
			return texture;
		}
		catch (Exception e) 
		{
			return null;
		}
	}

	public final void load(String path) 
	{
		// texture becomes null when every format fails.
		texture = loadAny(path, extraFlags);
	}

	public final void loadWithPalette(String texturePath, String palettePath) 
	{
		texture = loadPixTexture(texturePath, palettePath, extraFlags);
	}

	/**
	 * True until a .pix load stores a zero flag byte; the flag starts at 1, and PNG or JPEG loads
	 * never change it.
	 */
	public final boolean isBlended() 
	{
		if (extraFlags[0] != 0) 
		{
			return true;
		}
		return false;
	}
}
