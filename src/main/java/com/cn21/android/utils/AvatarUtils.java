/*
 * Supplies avatar bitmaps for mail addresses and puts them into ImageViews. Avatars come from a
 * shared memory cache backed by two image stores, from fixed drawable icons chosen by exact sender
 * address or by domain through DomainIconMap, or from a generated letter tile coloured by a name
 * hash. setAvatar tries the account's own icon, then a fixed icon, then a letter tile, then the
 * default drawable, and rounds whatever it gets. All callers share the static state: the two
 * caches and the three-entry colour palette, which init must fill from a Context before use, plus
 * a synchronized map of avatar file paths. The bitmap helpers crop, scale and round images into
 * squares and circles.
 */
package com.cn21.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.widget.ImageView;

import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.DimenRes;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.business.BusinessVoCenter;
import com.cyrovio.mailapp.avatar.AvatarDiskCache;
import com.cyrovio.mailapp.avatar.ImageCache;
import com.fsck.k9.Account;
import com.fsck.k9.mail.Address;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AvatarUtils {


    /**
     * Palette for letter tiles. It stays empty until init fills it with three theme colours, so
     * createLetterAvatar must call init before its modulo by colors.length, because a length of 0
     * would throw ArithmeticException.
     */
    private static int[] colors;

    /**
     * Second-level store for letter tiles. createLetterAvatar reads from it but puts newly drawn
     * tiles only in memoryCache.
     */
    private static DiskImageCache diskCache;

    /**
     * Shared by every caller and created lazily by init. It is null until some method that calls
     * init has run, which is why evictAvatar checks for null.
     */
    private static ImageMemoryCache memoryCache;

    static {
        colors = new int[0];
    }

    /**
     * Holder returned by loadContactAvatar. Its bitmap is the same instance that memoryCache
     * holds.
     */
    public static class AvatarImage {
        public Bitmap bitmap;

        public AvatarImage(Bitmap bm) {
            this.bitmap = bm;
        }

    }


    /**
     * Each piece is created only when missing, so calling this on every request is cheap. The
     * palette is read once from the first context's resources and kept for all later calls.
     */
    private static void init(Context context) {
        if (memoryCache == null) {
            memoryCache = new ImageMemoryCache(context);
        }
        if (diskCache == null) {
            diskCache = new DiskImageCache();
        }

        if (colors == null || colors.length == 0) {
            colors = new int[]{context.getResources().getColor(ColorRes.avatar_bg_primary),
                    context.getResources().getColor(ColorRes.avatar_bg_secondary),
                    context.getResources().getColor(ColorRes.avatar_bg_tertiary)};
        }
    }

    /**
     * Checks memoryCache by email, then ImageCache only when isCached returns 1, and copies a hit
     * into memoryCache. A recycled bitmap is evicted and reported as absent, so it is not
     * returned. Returns null for a null context, an empty email or no hit.
     */
    public static CachedAvatar loadAvatar(Context context, String email) {
        if (context == null || TextUtils.isEmpty(email)) {
            return null;
        }
        init(context);
        Bitmap cached = memoryCache.get(email);
        if (cached == null) {
            ImageCache imageCache = ImageCache.getInstance();
            if (1 == imageCache.isCached(email)) {
                cached = imageCache.getBitmap(email);
                if (cached != null) {
                    memoryCache.put(email, cached);
                }
            }
        }
        if (cached != null && cached.isRecycled()) {
            memoryCache.remove(email);
            cached = null;
        }
        return cached == null ? null : new CachedAvatar(cached);
    }

    /**
     * Returns the first char, upper-cased, that is an ASCII letter or digit or lies in the CJK
     * range U+4E00 to U+9FA5. For example " _bob" gives "B", "(张三)" gives "张" and "!!!" gives "".
     * Each char is tested alone, so a character stored as a surrogate pair never matches.
     */
    private static String firstLetter(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        char[] characters = name.toCharArray();
        for (char c : characters) {
            String s = String.valueOf(c);
            Pattern p = Pattern.compile("[a-zA-Z0-9\\u4e00-\\u9fa5]");
            Matcher m = p.matcher(s);
            if (m.matches()) {
                return s.toUpperCase();
            }
        }
        return "";
    }

    /**
     * Removes the email's entry from memoryCache only. The ImageCache copy stays, so the next
     * loadAvatar reloads it.
     */
    public static void evictAvatar(String email) {
        if (TextUtils.isEmpty(email)) {
            return;
        }
        ImageMemoryCache cache = memoryCache;
        if (cache != null) {
            cache.remove(email);
        }
    }

    public static int getDefaultAvatarId() {
        return DrawableRes.avatar_default;
    }

    /**
     * Same cache walk as loadAvatar, but keyed by the badge id that AvatarDiskCache maps the email
     * to and backed by AvatarDiskCache. Returns null when no id is mapped.
     */
    public static AvatarImage loadContactAvatar(Context context, String email) {

        String imgId = AvatarDiskCache.getInstance().getBadgeId(email);

        if (context == null || TextUtils.isEmpty(email) || TextUtils.isEmpty(imgId)) {
            return null;
        }
        init(context);
        // Badge ids share memoryCache with email keys and letter-tile keys.
        Bitmap cached = memoryCache.get(imgId);

        if (cached == null) {
            AvatarDiskCache diskCache = AvatarDiskCache.getInstance();
            if (1 == diskCache.hasCachedBitmap(imgId)) {
                cached = diskCache.getBitmap(imgId);
                if (cached != null) {
                    memoryCache.put(imgId, cached);
                }
            }
        }
        if (cached != null && cached.isRecycled()) {
            memoryCache.remove(imgId);
            cached = null;
        }
        return cached == null ? null : new AvatarImage(cached);
    }

    public static int getIconForEmail(String email) {
        int res = DrawableRes.avatar_default;
        if (TextUtils.isEmpty(email)) {
            return res;
        }

        if (email.contains("@189.cn")) {
            return DrawableRes.avatar_provider_mail;
        } else if (email.contains("@21cn") || email.contains("@corp.21cn.com")) {
            return DrawableRes.avatar_provider_corp_mail;
        } else if (email.contains("@126")) {
            return DrawableRes.avatar_126;
        } else if (email.contains("@163")) {
            return DrawableRes.avatar_163;
        } else if (email.contains("@yeah")) {
            return DrawableRes.avatar_yeah;
        } else if (email.contains("@sina") || email.contains("@service.weibo")) {
            return DrawableRes.avatar_sina;
        } else if (email.contains("@qq")) {
            return DrawableRes.avatar_qq;
        }
        return res;
    }

    private static int getIconForAddress(String address) {
        int res = -1;

        if (TextUtils.isEmpty(address)) {
            return res;
        }

        if (address.equalsIgnoreCase("Postmaster@189.cn")
                || address.equals("chinatelecom@189.cn")
                || address.equals("10000@189.cn")) {
            res = DrawableRes.avatar_provider_mail;
        } else if (address.equals("cloud@189.cn")) {
            res = DrawableRes.avatar_cloud;
        } else if (address.equalsIgnoreCase("postmaster@21cn.com")
                || address.equalsIgnoreCase("master@corp.21cn.com")) {
            res = DrawableRes.avatar_provider_corp_mail;
        } else if (address.equals("usercenter@189.cn")) {
            res = DrawableRes.avatar_user_center;
        } else if (address.equals("day@189.cn")) {
            res = DrawableRes.avatar_day;
        } else if (address.equals("dxhy@189.cn")) {
            res = DrawableRes.avatar_membership;
        } else if (address.equals("iservice@96533.com")) {
            res = DrawableRes.avatar_iservice;
        } else if (address.equals("Email_Admin@189.cn")) {
            res = DrawableRes.avatar_mail_admin;
        } else if (address.equalsIgnoreCase("Postmaster@corp.21cn.com")
                || address.equalsIgnoreCase("Postmaster@chinabnet.cn")
                || address.equalsIgnoreCase("10000fj@189.cn")
                || address.equalsIgnoreCase("10000sd@189.cn")
                || address.equalsIgnoreCase("189email@189.cn")
                || address.equalsIgnoreCase("10000ha@189.cn")
                || address.equalsIgnoreCase("ctxj10000@189.cn")
                || address.equalsIgnoreCase("ctyn10000@189.cn")
                || address.equalsIgnoreCase("cthb10000@189.cn")
                || address.equalsIgnoreCase("10000zj@189.cn")
                || address.equalsIgnoreCase("ctgd10000@189.cn")) {
            res = DrawableRes.avatar_carrier;
        } else {
            // 查询域名对应图标

            int index = 0;
            if (address.indexOf("@") > -1) {
                index = address.indexOf("@") + 1;
            }
            String domain = address.substring(index);
            if (!TextUtils.isEmpty(domain) && DomainIconMap.domainIcons.containsKey(domain)) {
                res = DomainIconMap.domainIcons.get(domain);
            }
        }

        return res;
    }

    /**
     * Same as setAvatar with the name-hash colour.
     */
    public static void loadAvatar(Context context, Account account, ImageView avatarView, Address address) {
        setAvatar(context, account, avatarView, address);
    }

    public static void setAvatar(Context context, Account account, ImageView avatarView, Address address) {
        setAvatar(context, account, avatarView, address, -1);
    }

    /**
     * Does nothing when avatarView is null. A letterAvatarColor of -1 lets the name hash choose
     * the palette entry; any other value picks the entry by its remainder modulo the palette size.
     */
    public static void setAvatar(Context context, Account account, ImageView avatarView, Address address, int letterAvatarColor) {
        if (context == null) {
            return;
        }
        if (avatarView != null) {
            Bitmap avatarBitmap = null;
            int avatarResId = -1;
            if (address != null) {
                String name = address.getPersonal();
                String email = address.getAddress();

                String accountEmail = "";
                if (account != null) {
                    accountEmail = account.getEmail();
                }

                // Without an account, accountEmail is "" and the ownership check still runs with
                // it.
                if (BusinessVoCenter.getInstance().isEmailInAccount(accountEmail, email)) {
                    avatarResId = DrawableRes.avatar_self;
                } else {
                    avatarResId = getIconForAddress(email);
                    if (avatarResId == -1) { // 没有取到头像
                        // A tile uses the personal name when there is one and the email otherwise.
                        avatarBitmap = AvatarUtils.createLetterAvatar(context, TextUtils.isEmpty(name) ? email : name, letterAvatarColor);
                    }
                }
            }
            if (avatarBitmap == null) {
                // Also reached when createLetterAvatar returned null, for example for a name with
                // no letter, digit or CJK character.
                avatarBitmap = BitmapFactory.decodeResource(context.getResources(), avatarResId == -1 ? getDefaultAvatarId() : avatarResId);
            }
            if (avatarBitmap != null) {
                // Every result is rounded here, drawables included, with a corner radius of 80 dp
                // converted to pixels by CommonUtils.dpToPx. toRoundedBitmap also crops the result
                // to a square first.
                avatarBitmap = toRoundedBitmap(avatarBitmap, CommonUtils.dpToPx(context, 80.0F));
                avatarView.setImageBitmap(avatarBitmap);
            }
        }
    }

    /**
     * RGB_565 stores two bytes per pixel and no alpha, which halves memory against ARGB_8888, so
     * transparent areas of the resource are lost.
     */
    public static Bitmap decodeRawResource(Context context, int id) {
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inPreferredConfig = Bitmap.Config.RGB_565;
        option.inPurgeable = true;
        option.inInputShareable = true;
        InputStream is = context.getResources().openRawResource(id);
        return BitmapFactory.decodeStream(is, null, option);
    }

    /**
     * Builds a 140x140 tile showing firstLetter(name) on a faint tint of a palette colour. Returns
     * null for a null context or when the name has no usable character. Returns the default
     * drawable, unrounded, for a null or blank name.
     */
    public static Bitmap createLetterAvatar(Context context, String name, int randomColor) {
        if (context == null) {
            return null;
        }
        if (TextUtils.isEmpty(name)) {
            return BitmapFactory.decodeResource(context.getResources(), getDefaultAvatarId());
        }
        name = name.trim();
        if (TextUtils.isEmpty(name)) {
            return BitmapFactory.decodeResource(context.getResources(), getDefaultAvatarId());
        }
        init(context);

        int colorIndex = 0;
        // The index is abs(x % colors.length), so a negative hash still lands in 0..2. For
        // example, "Bob".hashCode() is 66965 and 66965 % 3 is 2, which gives the third colour and
        // the cache key "66965_2". A randomColor of 7 gives 7 % 3 = 1.
        if (randomColor == -1) {
            colorIndex = Math.abs(name.hashCode() % colors.length);
        } else {
            colorIndex = Math.abs(randomColor % colors.length);
        }


        // The key combines the name hash and the colour, so one name in two colours gets two
        // tiles. Memory is checked first, then diskCache, and a disk hit is copied into memory.
        String cacheKey = String.valueOf(name.hashCode()) + "_" + colorIndex;
        Bitmap cached = memoryCache.get(cacheKey);
        if (cached == null) {
            cached = diskCache.getCachedBitmap(cacheKey);
            if (cached == null) {
                String firstLetter = firstLetter(name);

                if (TextUtils.isEmpty(firstLetter)) {
                    return null;
                }

                Bitmap icon = Bitmap.createBitmap(140, 140, Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(icon);
                colorIndex = colorIndex > 2 ? 0 : colorIndex;
                int color = colors[colorIndex];

                int red = Color.red(color);
                int green = Color.green(color);
                int blue = Color.blue(color);
                // The background is the palette colour at alpha 25 out of 255, about 10% opacity,
                // while the letter is drawn in the same colour fully opaque.
                int alpha = 25;

                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

                paint.setColor(color);
                canvas.drawARGB(alpha, red, green, blue);

                paint.setTextSize(context.getResources().getDimension(DimenRes.letter_avatar_text_size));
                paint.setTextAlign(Paint.Align.CENTER);

                Paint.FontMetrics fm = paint.getFontMetrics();

                // The baseline is placed so the font's top-to-bottom box is centred vertically.
                // For example, top -40 and bottom 10 give textHeight 50, margin 90 and y = 140 -
                // 45 - 10 = 85, so the box spans 45 to 95 around the centre 70.
                float textHeight = fm.bottom - fm.top;
                float margin = icon.getHeight() - textHeight;

                float y = icon.getHeight() - margin / 2 - fm.bottom;
                canvas.drawText(firstLetter, icon.getWidth() / 2, y, paint);

                // New tiles get 10 px corners and are cached in memory only.
                cached = toRoundedBitmap(icon, 10);
                if (cached != null) {
                    memoryCache.put(cacheKey, cached);
                }
            } else {
                memoryCache.put(cacheKey, cached);
            }
        }
        return cached;
    }

    /**
     * Crops to a square and clips it to a rounded rectangle with the given corner radius; a radius
     * of half the side gives a circle. Portrait and square inputs keep their top width x width
     * square, and landscape inputs keep the centred one. For example, 200x100 takes source columns
     * 50 to 150 into a 100x100 output. The input bitmap is not modified.
     */
    public static Bitmap toRoundedBitmap(Bitmap bitmap, float pixels) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float left, top, right, bottom, dst_left, dst_top, dst_right, dst_bottom;
        if (width <= height) {
            left = 0;
            top = 0;
            right = width;
            bottom = width;
            height = width;
            dst_left = 0;
            dst_top = 0;
            dst_right = width;
            dst_bottom = width;
        } else {
            left = (width - height) / 2;
            top = 0;
            right = width - left;
            bottom = height;
            width = height;
            dst_left = 0;
            dst_top = 0;
            dst_right = width;
            dst_bottom = height;
        }
        Bitmap output = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect src = new Rect((int) left, (int) top, (int) right,
                (int) bottom);
        final Rect dst = new Rect((int) dst_left, (int) dst_top,
                (int) dst_right, (int) dst_bottom);
        final RectF rectF = new RectF(dst);

        paint.setAntiAlias(true);

        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(rectF, pixels, pixels, paint);
        // The canvas was cleared to transparent and the rounded shape drawn as a mask. SRC_IN now
        // keeps source pixels only where that mask is opaque, so the corners stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, src, dst, paint);

        return output;
    }


    /**
     * Compresses at quality 100 to JPEG, which drops any alpha. When recycle is true the bitmap is
     * recycled after compressing, so the caller must not use it afterwards.
     */
    public static byte[] toJpegBytes(Bitmap bm, boolean recycle) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        if (recycle) {
            bm.recycle();
        }
        byte[] result = baos.toByteArray();
        try {
            // Closing a ByteArrayOutputStream has no effect, and the bytes were already copied
            // out.
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Makes a size x size opaque disc, since drawRGB ignores the colour's alpha. The radius is
     * size / 2 in integer division, so 41 gives 20, just under half the side.
     */
    public static Bitmap createSolidAvatar(Context context, int color, int size) {
        if (context == null) {
            return null;
        }

        Bitmap icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        canvas.drawRGB(Color.red(color), Color.green(color), Color.blue(color));

        return toRoundedBitmap(icon, size / 2);
    }

    /**
     * Holder for loadAvatar's result. Its bitmap is the instance held in memoryCache.
     */
    public static class CachedAvatar {
        public Bitmap bitmap;

        public CachedAvatar(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }

    /** A cached avatar with where it came from: the address and the saved file, if any. */
    public static class AvatarData extends CachedAvatar {
        public String address;
        public String path;
        /**
         * getCachedAvatar sets this to 0 on both of its returns.
         */
        public int kind;

        public AvatarData(String address, String path, Bitmap bitmap, int kind) {
            super(bitmap);
            this.address = address;
            this.path = path;
            this.kind = kind;
        }
    }

    /** Files of avatars downloaded for addresses, by address. */
    private static final java.util.Map<String, String> avatarPaths =
            java.util.Collections.synchronizedMap(new java.util.HashMap<String, String>());

    /** Remembers the file of an address's avatar (replacing an older one unless keepOld). */
    public static void saveAvatarPath(boolean keepOld, String address, String path) {
        // An empty address or path is ignored. With keepOld the first stored path wins; otherwise
        // the latest call wins.
        if (TextUtils.isEmpty(address) || TextUtils.isEmpty(path)) {
            return;
        }
        if (keepOld && avatarPaths.containsKey(address)) {
            return;
        }
        avatarPaths.put(address, path);
    }

    /** The avatar of the address from the caches or its saved file; null when there is none. */
    public static AvatarData getCachedAvatar(Context context, String email) {
        // A cache hit wins even without a saved path, so the result's path may be null. Otherwise
        // the saved file is decoded, but that bitmap is not put into any cache, so each call
        // decodes it again.
        CachedAvatar cached = loadAvatar(context, email);
        String path = email == null ? null : avatarPaths.get(email);
        if (cached != null) {
            return new AvatarData(email, path, cached.bitmap, 0);
        }
        if (path != null) {
            Bitmap b = BitmapFactory.decodeFile(path);
            if (b != null) {
                return new AvatarData(email, path, b, 0);
            }
        }
        return null;
    }

    /** Shows the avatar of data, decoding its file when it has no bitmap yet. */
    public static void showAvatar(ImageView view, AvatarData data) {
        if (view == null || data == null) {
            return;
        }
        Bitmap b = data.bitmap;
        if (b == null && data.path != null) {
            b = BitmapFactory.decodeFile(data.path);
            // Storing the decoded bitmap back means a later showAvatar with the same object skips
            // decoding.
            data.bitmap = b;
        }
        if (b != null) {
            // Scales to the larger side, so a 120x80 picture is stretched to 120x120 and then cut
            // to a circle of radius 60. max(1, …) keeps the size positive.
            view.setImageBitmap(toAvatarBitmap(b, Math.max(1, Math.max(b.getWidth(), b.getHeight()))));
        }
    }

    /**
     * Same as setAvatar with the name-hash colour.
     */
    public static void showDefaultAvatar(Context context, Account account, ImageView view, Address address) {
        setAvatar(context, account, view, address);
    }

    /**
     * Same as setAvatar with the name-hash colour.
     */
    public static void setDefaultAvatar(Context context, Account account, ImageView view, Address address) {
        setAvatar(context, account, view, address);
    }

    /**
     * Returns the provider icon from getIconForEmail, not the sender icon from getIconForAddress.
     */
    public static int getDefaultAvatarResId(String email) {
        return getIconForEmail(email);
    }

    public static Bitmap decodeResource(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    /** The picture scaled to size x size; null stays null. */
    public static Bitmap scaleBitmap(Bitmap bitmap, int size) {
        // A size of zero or less returns the input itself; otherwise the result is a smoothed
        // (filtered) scaled bitmap.
        if (bitmap == null || size <= 0) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, size, size, true);
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, int size) {
        return scaleBitmap(bitmap, size);
    }

    /** The picture scaled to size x size and cut to a circle. */
    public static Bitmap toAvatarBitmap(Bitmap bitmap, int size) {
        Bitmap scaled = scaleBitmap(bitmap, size);
        // The radius is half the side as a float, so odd sizes still give a circle: 41 gives 20.5.
        return scaled == null ? null : toRoundedBitmap(scaled, size / 2f);
    }

    public static Bitmap scaleAvatar(Bitmap bitmap, int size) {
        return toAvatarBitmap(bitmap, size);
    }
}
