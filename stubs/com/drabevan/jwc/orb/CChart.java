/*
 * Stand-in for the JSheet server's chart renderer (the real server can't be
 * had): it draws a plain bar chart of the numbers it is given.
 */
package com.drabevan.jwc.orb;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * A chart of a range's numbers.
 */
public class CChart {

    private final double[] values;
    private final int width;
    private final int height;

    public CChart(double[] values, int width, int height) {
        this.values = values;
        this.width = width;
        this.height = height;
    }

    /**
     * @param format 1 for GIF, the only format of the stand-in
     * @return the chart drawn as bars from a zero line
     */
    public byte[] getImage(int format) throws CException {
        if (format != 1)
            throw new CException((short) 11, "Unsupported image format " + format);
        if (width < 1 || height < 1)
            throw new CException((short) 12, "Invalid chart size " + width + "x" + height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        fill(image, 0, 0, width, height, Color.WHITE);
        double max = 0;
        double min = 0;
        for (int i = 0; i < values.length; i++) {
            max = Math.max(max, values[i]);
            min = Math.min(min, values[i]);
        }
        double scale = max == min ? 0 : (height - 10) / (max - min);
        int zero = 5 + (int) Math.round(max * scale);
        for (int i = 0; i < values.length; i++) {
            int x = 5 + i * (width - 10) / values.length;
            int w = Math.max(1, (width - 10) / values.length - 4);
            int h = (int) Math.round(Math.abs(values[i]) * scale);
            fill(image, x + 2, values[i] >= 0 ? zero - h : zero, w, h, Color.BLUE);
        }
        fill(image, 5, zero, width - 10, 1, Color.BLACK);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "gif", out);
        } catch (IOException e) {
            throw new CException((short) 13, "Cannot draw chart: " + e.getMessage());
        }
        return out.toByteArray();
    }

    /**
     * Fills a rectangle pixel by pixel (no Graphics2D, so no display is
     * needed whatever java.awt.headless says).
     */
    private static void fill(BufferedImage image, int x, int y, int w, int h, Color color) {
        for (int i = Math.max(0, x); i < Math.min(image.getWidth(), x + w); i++)
            for (int j = Math.max(0, y); j < Math.min(image.getHeight(), y + h); j++)
                image.setRGB(i, j, color.getRGB());
    }
}
