/*
 * Draws a watermark, either an image or a line of text, onto a source picture and writes the
 * result to a new file. Both methods follow the same steps: take the output format from the source
 * file's extension, copy the source onto a fresh canvas that has an alpha channel unless the
 * extension is jpg or jpeg, draw the mark with partial opacity, then save the canvas with ImageIO.
 */
package ime.web.util;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * 图片水印工具类
 *
 */
public class ImageUtils {
	
	/**
	 * 加水印
	 * 
	 * @param pressImg 水印图片
	 * @param targetImg 源图片
	 * @param targetPath 输出图片路径
	 * @param x 修正值
	 * @param y 修正值
	 * @param alpha 透明度
	 */
	public static void pressImage(String pressImg, String targetImg, String targetPath, int x, int y, float alpha) throws IOException {
		OutputStream os = null;
		try {
			// Text after the last dot, e.g. a/b/photo.PNG gives PNG; with no dot lastIndexOf
			// returns -1, so the whole path becomes the suffix. The same string names the ImageIO
			// writer format.
			String suffix = targetImg.substring(targetImg.lastIndexOf(".") + 1);
			
			//源图片
			Image src = ImageIO.read(new File(targetImg));
			int width = src.getWidth(null);
			int height = src.getHeight(null);
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			
			// 非JPG格式处理透明
			if (!"jpg".equalsIgnoreCase(suffix) && !"jpeg".equalsIgnoreCase(suffix)) {
				// The RGB canvas and its graphics are replaced by a translucent one so PNG or GIF
				// transparency survives; JPEG keeps the opaque RGB canvas.
				image = g.getDeviceConfiguration().createCompatibleImage(width, height, Transparency.TRANSLUCENT);
				g.dispose();
				g = image.createGraphics();
			}
			
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			// Scaling to the source's own width and height copies it at full size.
			g.drawImage(src.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
			
			//水印图片
			ImageIcon imgIcon = new ImageIcon(pressImg);
			Image img = imgIcon.getImage();
			// SRC_ATOP keeps the canvas alpha, so the mark only shows over non-transparent pixels;
			// alpha must lie in 0.0 to 1.0 or getInstance throws IllegalArgumentException.
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, alpha));
			g.drawImage(img, x, y, null);
			// 恢复默认合成模式
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
			g.dispose();
			
			os = new FileOutputStream(targetPath);
			ImageIO.write(image, suffix, os);
		} catch (Exception e) {
			throw e;
		} finally {
			// Close failures are printed rather than thrown so they do not hide an earlier
			// exception.
			try {
				if (null != os)
					os.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 文字水印
	 * 
	 * @param pressText 水印文字
	 * @param targetImg 源图片
	 * @param targetPath 输出图片路径
	 * @param x 修正值
	 * @param y 修正值
	 * @param fontName 字体
	 * @param fontStyle 字体风格
	 * @param color 字体颜色
	 * @param fontSize 字体大小
	 * @param alpha 透明度
	 */
	public static void pressText(String pressText, String targetImg, String targetPath, int x, int y, 
			String fontName, int fontStyle, Color color, int fontSize, float alpha) throws IOException {
		OutputStream os = null;
		try {
			String suffix = targetImg.substring(targetImg.lastIndexOf(".") + 1);
			
			Image src = ImageIO.read(new File(targetImg));
			int width = src.getWidth(null);
			int height = src.getHeight(null);
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			
			// 非JPG格式处理透明
			if (!"jpg".equalsIgnoreCase(suffix) && !"jpeg".equalsIgnoreCase(suffix)) {
				image = g.getDeviceConfiguration().createCompatibleImage(width, height, Transparency.TRANSLUCENT);
				g.dispose();
				g = image.createGraphics();
			}
			
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(src.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
			
			g.setColor(color);
			g.setFont(new Font(fontName, fontStyle, fontSize));
			
			// 透明度
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, alpha));
			
			// Unlike drawImage, drawString treats y as the text baseline, so a y near 0 puts most
			// glyphs above the image.
			g.drawString(pressText, x, y);
			g.dispose();
			os = new FileOutputStream(targetPath);
			ImageIO.write(image, suffix, os);
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (null != os)
					os.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
