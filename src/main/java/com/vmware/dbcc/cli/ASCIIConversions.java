package com.vmware.dbcc.cli;

import java.awt.image.BufferedImage;

/**
 * Turns an image into text art, one character a pixel, for the start-up banner.
 */
public class ASCIIConversions {

    // From the darkest to the lightest pixel
    private static final String SHADES = "@#%*+=-:. ";

    /**
     * Returns the image as lines of text, dark pixels as dense characters.
     *
     * @param image image to convert
     * @param negative true to draw light pixels dense instead
     * @return the text art
     */
    public String convert(BufferedImage image, boolean negative) {
        StringBuilder art = new StringBuilder();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getRGB(x, y);
                double alpha = ((argb >>> 24) & 0xff) / 255.0;
                double gray = 0.299 * ((argb >> 16) & 0xff) + 0.587 * ((argb >> 8) & 0xff) + 0.114 * (argb & 0xff);
                // Transparent pixels count as the light background
                double level = (gray * alpha + 255 * (1 - alpha)) / 256;
                if (negative) {
                    level = 1 - level;
                }
                art.append(SHADES.charAt(Math.min((int) (level * SHADES.length()), SHADES.length() - 1)));
            }
            art.append(System.lineSeparator());
        }
        return art.toString();
    }
}
