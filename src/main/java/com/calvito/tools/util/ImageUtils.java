/*
 * Rescales encoded image bytes to an exact width and height and re-encodes the result as PNG,
 * reporting unreadable input and I/O failures as ERPException.
 */
package com.calvito.tools.util;

import dravedor.erp.framework.exception.ERPException;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public abstract class ImageUtils {

	/**
	 * 将图像缩放为指定尺寸的PNG图像
	 */
	public static byte[] zoomToPNGImage(byte[] imageData, int width, int height) {
		try {
			BufferedImage source = ImageIO.read(new ByteArrayInputStream(imageData));
			// ImageIO.read returns null when no installed reader recognises the bytes.
			if (source == null)
				throw new ERPException("无法识别的图像格式");
			// ARGB keeps any transparency; the source is stretched to fill the target, so 200x100
			// scaled to 50x50 is squashed horizontally.
			BufferedImage target = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D graphics = target.createGraphics();
			graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			graphics.drawImage(source, 0, 0, width, height, null);
			graphics.dispose();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			ImageIO.write(target, "png", output);
			return output.toByteArray();
		} catch (IOException e) {
			throw new ERPException("图像缩放失败", e);
		}
	}
}
