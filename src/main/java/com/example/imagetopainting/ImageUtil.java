/*
 * Loads a source image from an http or https URL or from the data folder's images/ directory, then
 * reshapes and tints it for map tiles. load picks the path. URLs go through download, which checks
 * the scheme, host, redirect count, content type and byte size on every hop. Files are kept inside
 * images/ and capped by the same byte limit. Both paths pass the raw bytes to decode, which reads
 * width and height from the header before decoding, and hash those bytes with SHA-256. Limits is
 * only read, never changed. fitOrFill, unsharpMask and adjustColor build new ARGB images, and
 * clamp is shared with DitherRenderer.
 */
package com.example.imagetopainting;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/** Loads source images within the configured limits and scales, sharpens and tints them. */
public final class ImageUtil {
    /**
     * Used whenever the configured list is empty or null; List.of makes it unmodifiable.
     */
    private static final List<String> DEFAULT_CONTENT_TYPES = List.of("image/png", "image/jpeg", "image/gif", "image/bmp");

    private ImageUtil() {}

    public enum SourceType { LOCAL, URL }

    public enum Interp { BILINEAR, BICUBIC }

    /**
     * Timeouts are in milliseconds. maxDownloadBytes caps both a download and a local file, and
     * maxDecodedPixels caps width times height. allowedContentTypes is matched exactly against a
     * lower-case media type with no parameters, so its entries must be lower case, as
     * normalizeContentTypes makes them.
     */
    public record Limits(int connectTimeoutMillis, int readTimeoutMillis, int redirectLimit, long maxDownloadBytes,
                         long maxDecodedPixels, int maxSourceWidth, int maxSourceHeight,
                         boolean allowPrivateNetworkUrls, List<String> allowedContentTypes) {
        public static Limits defaults() {
            // 10_485_760 bytes is 10 x 1024 x 1024, and 16_777_216 pixels is 4096 x 4096. An 8192
            // x 8192 image therefore passes the side limits but is refused by the pixel limit.
            return new Limits(10_000, 20_000, 4, 10_485_760L, 16_777_216L, 8_192, 8_192, false, DEFAULT_CONTENT_TYPES);
        }
    }

    /**
     * canonicalSource is the trimmed URL or "images/" plus the relative name. contentHash is the
     * lower-case hex SHA-256 of the undecoded bytes.
     */
    public record LoadedImage(BufferedImage image, String canonicalSource, SourceType sourceType, String contentHash) {}

    public static boolean isHttpSource(String text) {
        String lower = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** Trimmed and lower-case with blanks dropped; nothing left gives the four common types. */
    public static List<String> normalizeContentTypes(List<String> types) {
        // Example: [" Image/PNG ", "", null] becomes ["image/png"]; a null or all-blank list falls
        // back to the defaults.
        List<String> clean = types == null ? List.of() : types.stream()
                .filter(type -> type != null && !type.isBlank())
                .map(type -> type.trim().toLowerCase(Locale.ROOT))
                .toList();
        return clean.isEmpty() ? DEFAULT_CONTENT_TYPES : clean;
    }

    /** Reads a URL or a file in the data folder's images/ and decodes it within the limits. */
    public static LoadedImage load(String source, File dataFolder, Limits limits) throws IOException {
        // source must not be null. The trimmed text decides between the URL and the file path.
        String trimmed = source.trim();
        if (isHttpSource(trimmed)) {
            byte[] data = download(URI.create(trimmed), limits);
            return new LoadedImage(decode(data, limits), trimmed, SourceType.URL, sha256(data));
        }
        // Backslashes become slashes, and a leading "images/" is stripped in any case, so
        // "IMAGES\a.png" and "a.png" name the same file.
        String name = trimmed.replace('\\', '/');
        if (name.toLowerCase(Locale.ROOT).startsWith("images/")) name = name.substring("images/".length());
        File images = new File(dataFolder, "images");
        File file = new File(images, name);
        // A name must stay inside images/, so "../" cannot read other files of the server.
        if (!file.getCanonicalPath().startsWith(images.getCanonicalPath() + File.separator)) {
            throw new IOException("Image files must lie in the images folder.");
        }
        if (!file.isFile()) throw new IOException("Image file not found: images/" + name);
        // The size is checked before reading, so an oversized file is never loaded into memory.
        if (file.length() > limits.maxDownloadBytes()) {
            throw new IOException("Image file is larger than " + limits.maxDownloadBytes() + " bytes.");
        }
        byte[] data = Files.readAllBytes(file.toPath());
        // The stored source always uses the lower-case "images/" prefix, whatever prefix the
        // caller typed.
        return new LoadedImage(decode(data, limits), "images/" + name, SourceType.LOCAL, sha256(data));
    }

    /** Follows redirects by hand, so every target is checked as the first one was. */
    private static byte[] download(URI uri, Limits limits) throws IOException {
        // Each pass makes one request, and redirects counts the hops already followed. With a
        // limit of 4, a fifth redirect answer throws instead of being followed.
        for (int redirects = 0; ; redirects++) {
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            if (!scheme.equals("http") && !scheme.equals("https")) throw new IOException("Only http and https URLs are allowed.");
            if (uri.getHost() == null) throw new IOException("The URL has no host.");
            // Every redirect target is checked here as well, not only the first host.
            if (!limits.allowPrivateNetworkUrls()) requirePublicHost(uri.getHost());
            HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
            try {
                connection.setConnectTimeout(limits.connectTimeoutMillis());
                connection.setReadTimeout(limits.readTimeoutMillis());
                // With automatic following off, each 3xx answer comes back to this loop, so its
                // Location passes the same checks.
                connection.setInstanceFollowRedirects(false);
                int status = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                // A 3xx answer without a Location header falls through and is refused by the
                // status check below.
                if (status >= 300 && status < 400 && location != null) {
                    if (redirects >= limits.redirectLimit()) throw new IOException("Too many redirects (limit " + limits.redirectLimit() + ").");
                    // A relative Location resolves against the current URI. The finally block
                    // disconnects before the next pass opens a new connection.
                    uri = uri.resolve(location);
                    continue;
                }
                if (status != 200) throw new IOException("The server answered HTTP " + status + ".");
                // Parameters are cut off, so "image/PNG; charset=x" is compared as "image/png"; a
                // missing header gives "" and is refused.
                String type = connection.getContentType() == null ? "" : connection.getContentType().split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
                if (!limits.allowedContentTypes().contains(type)) {
                    throw new IOException("Content type " + (type.isEmpty() ? "(none)" : type) + " is not allowed.");
                }
                // An unknown length (-1) passes here, and the capped read below still enforces the
                // limit.
                if (connection.getContentLengthLong() > limits.maxDownloadBytes()) throw tooLarge(limits);
                try (InputStream in = connection.getInputStream()) {
                    // One byte past the cap tells a body at the cap from a larger one.
                    byte[] data = in.readNBytes((int) Math.min(Integer.MAX_VALUE - 8, limits.maxDownloadBytes() + 1));
                    if (data.length > limits.maxDownloadBytes()) throw tooLarge(limits);
                    return data;
                }
            } finally {
                connection.disconnect();
            }
        }
    }

    private static IOException tooLarge(Limits limits) {
        return new IOException("The download is larger than " + limits.maxDownloadBytes() + " bytes.");
    }

    /**
     * Every address the name resolves to must be public. A single loopback, site-local,
     * link-local, wildcard or multicast address refuses the URL. An unknown host throws
     * UnknownHostException, which is an IOException.
     */
    private static void requirePublicHost(String host) throws IOException {
        for (InetAddress address : InetAddress.getAllByName(host)) {
            if (address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress()
                    || address.isAnyLocalAddress() || address.isMulticastAddress()) {
                throw new IOException("URLs on private networks are not allowed.");
            }
        }
    }

    /** The size is read from the image's header, so an oversized image is refused before decoding. */
    private static BufferedImage decode(byte[] data, Limits limits) throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            // createImageInputStream can return null, and no reader means the format is not
            // recognised; both give the same error.
            Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
            if (readers == null || !readers.hasNext()) throw new IOException("The data is not an image that can be read.");
            ImageReader reader = readers.next();
            try {
                // Seek-forward-only and ignore-metadata are set, since only image 0 is read.
                reader.setInput(in, true, true);
                int width = reader.getWidth(0);
                int height = reader.getHeight(0);
                if (width > limits.maxSourceWidth() || height > limits.maxSourceHeight()) {
                    throw new IOException("The image is " + width + "x" + height + " pixels; the limit is "
                            + limits.maxSourceWidth() + "x" + limits.maxSourceHeight() + ".");
                }
                // The product is taken as a long. Example with the defaults: 8192 x 4096 =
                // 33_554_432 is refused, while 4096 x 4096 passes.
                if ((long) width * height > limits.maxDecodedPixels()) {
                    throw new IOException("The image has more than " + limits.maxDecodedPixels() + " pixels.");
                }
                // Only the first image is decoded, so a multi-frame GIF yields its first frame.
                return reader.read(0);
            } finally {
                // The reader is disposed whether the checks pass or throw; the try-with-resources
                // then closes the stream.
                reader.dispose();
            }
        }
    }

    private static String sha256(byte[] data) {
        try {
            // SHA-256 is required on every Java platform, so the checked exception cannot occur in
            // practice and is rethrown unchecked.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * An ARGB image of exactly width x height. FIT scales the whole image inside it, centred, with
     * transparent margins; FILL scales it to cover and crops the centre.
     */
    public static BufferedImage fitOrFill(BufferedImage image, int width, int height, boolean fit, Interp interp, boolean multistep) {
        // Example, 256x128 into 128x128: scaleX is 0.5 and scaleY is 1.0. FIT takes 0.5, giving
        // 128x64 drawn at y=32. FILL takes 1.0, giving 256x128 drawn at x=-64, which crops 64
        // pixels from each side.
        double scaleX = (double) width / image.getWidth();
        double scaleY = (double) height / image.getHeight();
        double scale = fit ? Math.min(scaleX, scaleY) : Math.max(scaleX, scaleY);
        // At least 1 pixel is kept, because a very thin source could otherwise round to a zero
        // size, which BufferedImage refuses.
        int scaledWidth = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int scaledHeight = Math.max(1, (int) Math.round(image.getHeight() * scale));
        BufferedImage current = image;
        // Halving in steps keeps a large reduction from skipping most source pixels.
        while (multistep && (current.getWidth() > scaledWidth * 2 || current.getHeight() > scaledHeight * 2)) {
            current = scale(current, Math.max(scaledWidth, current.getWidth() / 2),
                    Math.max(scaledHeight, current.getHeight() / 2), interp);
        }
        BufferedImage scaled = scale(current, scaledWidth, scaledHeight, interp);
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        // For FILL the offset is negative or zero, so the centre lands in the frame and the
        // overflow is clipped.
        g.drawImage(scaled, (width - scaledWidth) / 2, (height - scaledHeight) / 2, null);
        g.dispose();
        return out;
    }

    /**
     * Draws the whole source stretched to the target size, using the chosen interpolation hint.
     */
    private static BufferedImage scale(BufferedImage source, int width, int height, Interp interp) {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interp == Interp.BICUBIC
                ? RenderingHints.VALUE_INTERPOLATION_BICUBIC : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, 0, 0, width, height, null);
        g.dispose();
        return out;
    }

    /** The image plus amount times its difference from a blurred copy; alpha is kept. */
    public static BufferedImage unsharpMask(BufferedImage image, double amount) {
        // Weights 1-2-1 by 1-2-1 sum to 16/16, so an area of one flat colour is unchanged by the
        // blur.
        float[] gaussian = {1 / 16f, 2 / 16f, 1 / 16f, 2 / 16f, 4 / 16f, 2 / 16f, 1 / 16f, 2 / 16f, 1 / 16f};
        // EDGE_NO_OP copies the one-pixel border unblurred, so blur equals the original there and
        // the border is not sharpened.
        BufferedImage blurred = new ConvolveOp(new Kernel(3, 3, gaussian), ConvolveOp.EDGE_NO_OP, null).filter(image, null);
        BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int pixel = image.getRGB(x, y);
                int blur = blurred.getRGB(x, y);
                int rgb = 0;
                // Shifts 0, 8 and 16 are blue, green and red. Example: value 100, blur 90 and
                // amount 0.5 give 105.
                for (int shift = 0; shift <= 16; shift += 8) {
                    int value = (pixel >> shift) & 0xFF;
                    rgb |= clamp(value + amount * (value - ((blur >> shift) & 0xFF))) << shift;
                }
                out.setRGB(x, y, (pixel & 0xFF000000) | rgb);
            }
        }
        return out;
    }

    /** Contrast around mid-grey and saturation around each pixel's luminance; 1.0 and 1.0 change nothing. */
    public static BufferedImage adjustColor(BufferedImage image, double contrast, double saturation) {
        // At the identity settings the same instance comes back, not a copy.
        if (contrast == 1.0D && saturation == 1.0D) return image;
        BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int pixel = image.getRGB(x, y);
                int r = (pixel >> 16) & 0xFF, g = (pixel >> 8) & 0xFF, b = pixel & 0xFF;
                // Luminance uses the 0.299, 0.587 and 0.114 weights.
                double luminance = 0.299D * r + 0.587D * g + 0.114D * b;
                int rgb = 0;
                // Shifting left after each channel builds 0xRRGGBB in r, g, b order.
                for (int channel : new int[] {r, g, b}) {
                    double saturated = luminance + (channel - luminance) * saturation;
                    // Example: channel 200, luminance 100, saturation 1.5 gives 250; with contrast
                    // 1.2 that becomes (250-128)*1.2+128 = 274.4, which clamps to 255.
                    rgb = (rgb << 8) | clamp((saturated - 128.0D) * contrast + 128.0D);
                }
                out.setRGB(x, y, (pixel & 0xFF000000) | rgb);
            }
        }
        return out;
    }

    /**
     * Rounds half up, then limits the result to 0-255: -3.2 gives 0, 127.5 gives 128 and 300 gives
     * 255.
     */
    static int clamp(double value) { return (int) Math.max(0, Math.min(255, Math.round(value))); }
}
