/*
 * Serves several callback interfaces from one object, with the int given at construction choosing
 * the branch wherever a method serves more than one use. Most of the work is in f, which rebuilds
 * an object from a Bundle: kinds 7, 8, 23 and 24 each read their own key layout, and every other
 * kind builds a z4.p_2 from four values. The other methods are short: a notifies a listener,
 * accept releases a member, apply tests a Cursor for rows, b, c and g supply extractors, and e
 * delegates to FirebaseCommonRegistrar. The only state is the final kind field.
 */
package app.listeners;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Layout;

import com.google.firebase.FirebaseCommonRegistrar;

import h3.d1_2;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/**
 * Shared implementation of several media, event-store and Firebase
 * callbacks; {@link #kind} selects the behaviour where one method
 * serves more than one use.
 */
public final class BundleCreator implements j6.c_2.a_2,
        d3.r_2.a_2,
        h3.f_2.a_2,
        y4.n_2.a_2,
        l3.h_2.b_2,
        m3.f_2.a_2.a_3,
        m3.l_2,
        y4.e,
        g7.f_2.a_2 {

    /**
     * Fixed at construction; only a() and f() switch on it, and every other method ignores it.
     */
    public final int kind;

    public BundleCreator(int kind) {
        this.kind = kind;
    }

    /**
     * Listener event: kind 5 passes a new {@code h3.m_2} to the listener's
     * {@code Q}; other kinds call the listener's {@code m()}.
     */
    @Override
    public void a(Object o) {
        // Both branches cast the argument to d1_2.c_2, so any other type throws
        // ClassCastException; only kind 5 builds an h3.m_2, and every other kind calls m().
        switch (kind) {
            case 5:
                {
                    d1_2.c_2 listener = (d1_2.c_2) o;
                    int unusedValue = h3.e0_2.m0;
                    h3.k0_2 cause = new h3.k0_2(1);
                    // The arguments 2 and 1003 and the h3.k0_2(1) cause are fixed, so every call
                    // passes the listener an equal-looking h3.m_2 regardless of input.
                    listener.Q(new h3.m_2(2, cause, 1003));
                    return;
                }
            default:
                ((d1_2.c_2) o).m();
                return;
        }
    }

    /**
     * Releases the {@code b} member of the given {@code i4.x_2.b_2}.
     */
    @Override
    public void accept(Object o) {
        ((i4.x_2.b_2) o).b.release();
    }

    /**
     * Returns whether the given {@link Cursor} has any rows.
     */
    @Override
    public Object apply(Object o) {
        Cursor cursor = (Cursor) o;
        t2.b_2 event_key = d3.r_2.f;

        // Autoboxes to Boolean: a cursor with zero rows yields false, and one or more rows yield
        // true.
        return cursor.getCount() > 0;
    }

    /**
     * Loads the MIDI extractor constructor by reflection.
     */
    @Override
    public Constructor b() throws ClassNotFoundException, NoSuchMethodException {
        int[] defaults = m3.f_2.a;
        // Class.forName throws ClassNotFoundException when the class cannot be loaded, asSubclass
        // throws ClassCastException when it does not extend m3.h_2, and getConstructor throws
        // NoSuchMethodException without a public no-argument constructor.
        return Class.forName("com.google.android.exoplayer2.decoder.midi.MidiExtractor")
                .asSubclass(m3.h_2.class)
                .getConstructor();
    }

    /**
     * Extractors: a single {@code w3.w_2}.
     */
    public m3.h_2[] c() {
        // Builds a fresh one-element array holding a new w3.w_2 on every call, so no two callers
        // share an extractor instance.
        return new m3.h_2[]{new w3.w_2()};
    }

    /**
     * Restores an object from a {@link Bundle}; the type depends on {@link #kind}.
     */
    @Override
    public h3.f_2 f(Bundle bundle) {
        // Each case reads its own key layout; any kind not listed, including 5, falls to the
        // default branch.
        switch (kind) {
            case 7:
                {
                    h3.l0_2.a_2 builder = new h3.l0_2.a_2();
                    if (bundle != null) {
                        // The class loader is set before the getParcelable reads below so that
                        // parcelable values are unmarshalled with it.
                        ClassLoader classLoader = y4.b_2.class.getClassLoader();
                        bundle.setClassLoader(classLoader);
                    }
                    h3.l0_2 defaults = h3.l0_2.G;
                    // Absent strings fall back to the matching field of the shared defaults
                    // instance h3.l0_2.G, and ints, longs and floats take the same defaults
                    // through the getter's fallback argument.
                    String id = bundle.getString(h3.l0_2.c(0));
                    builder.a = id == null ? defaults.a : id;
                    String label = bundle.getString(h3.l0_2.c(1));
                    builder.b = label == null ? defaults.b : label;
                    String language = bundle.getString(h3.l0_2.c(2));
                    builder.c = language == null ? defaults.c : language;
                    builder.d = bundle.getInt(h3.l0_2.c(3), defaults.d);
                    builder.e = bundle.getInt(h3.l0_2.c(4), defaults.e);
                    builder.f = bundle.getInt(h3.l0_2.c(5), defaults.f);
                    builder.g = bundle.getInt(h3.l0_2.c(6), defaults.g);
                    String text7 = bundle.getString(h3.l0_2.c(7));
                    builder.h = text7 == null ? defaults.i : text7;
                    z3.a_2 parcelable = (z3.a_2) bundle.getParcelable(h3.l0_2.c(8));
                    builder.i = parcelable == null ? defaults.j : parcelable;
                    String text9 = bundle.getString(h3.l0_2.c(9));
                    builder.j = text9 == null ? defaults.k : text9;
                    String text10 = bundle.getString(h3.l0_2.c(10));
                    builder.k = text10 == null ? defaults.l : text10;
                    builder.l = bundle.getInt(h3.l0_2.c(11), defaults.m);

                    // Byte arrays are stored under numbered keys until the first missing one
                    ArrayList list = new ArrayList<>();
                    int index = 0;
                    while (true) {
                        // Keys are the c(12) key plus an underscore and the index in base 36:
                        // index 0 gives suffix _0, index 10 gives _a and index 36 gives _10. A
                        // missing first key leaves an empty list, and the first gap ends the scan,
                        // so arrays stored after it are never read.
                        byte[] data = bundle.getByteArray(h3.l0_2.c(12) + "_" + Integer.toString(index, 36));
                        if (data == null) {
                            break;
                        }
                        list.add(data);
                        index++;
                    }
                    builder.m = list;
                    // getParcelable returns null for a missing key, so unlike most fields this one
                    // gets no default from h3.l0_2.G.
                    builder.n = (l3.d_2) bundle.getParcelable(h3.l0_2.c(13));
                    builder.o = bundle.getLong(h3.l0_2.c(14), defaults.p);
                    builder.p = bundle.getInt(h3.l0_2.c(15), defaults.q);
                    builder.q = bundle.getInt(h3.l0_2.c(16), defaults.r);
                    builder.r = bundle.getFloat(h3.l0_2.c(17), defaults.s);
                    builder.s = bundle.getInt(h3.l0_2.c(18), defaults.t);
                    builder.t = bundle.getFloat(h3.l0_2.c(19), defaults.u);
                    // A missing byte-array key leaves null here, again with no default.
                    builder.u = bundle.getByteArray(h3.l0_2.c(20));
                    builder.v = bundle.getInt(h3.l0_2.c(21), defaults.w);
                    // The nested bundle is decoded by z4.b_2.f; when the key is absent, builder.w
                    // keeps the builder's initial value.
                    Bundle nested = bundle.getBundle(h3.l0_2.c(22));
                    if (nested != null) {
                        builder.w = (z4.b_2) z4.b_2.f.f(nested);
                    }
                    builder.x = bundle.getInt(h3.l0_2.c(23), defaults.y);
                    builder.y = bundle.getInt(h3.l0_2.c(24), defaults.z);
                    builder.z = bundle.getInt(h3.l0_2.c(25), defaults.A);
                    builder.A = bundle.getInt(h3.l0_2.c(26), defaults.B);
                    builder.B = bundle.getInt(h3.l0_2.c(27), defaults.C);
                    builder.C = bundle.getInt(h3.l0_2.c(28), defaults.D);
                    builder.D = bundle.getInt(h3.l0_2.c(29), defaults.E);
                    return new h3.l0_2(builder);
                }
            case 8:
                // Reads three longs and then two floats under keys "0" to "4"; each missing key
                // falls back to the large negative constant passed as its default, not to zero.
                return new h3.q0_2.e(bundle.getLong(Integer.toString(0, 36), -9223372036854775807L),
                        bundle.getLong(Integer.toString(1, 36), -9223372036854775807L),
                        bundle.getLong(Integer.toString(2, 36), -9223372036854775807L),
                        bundle.getFloat(Integer.toString(3, 36), -3.4028235E38F),
                        bundle.getFloat(Integer.toString(4, 36), -3.4028235E38F));
            case 23:
                {
                    // Every field below is set only when its key is present, so missing keys keep
                    // the builder's own initial values.
                    l4.a_2.a_3 builder = new l4.a_2.a_3();
                    CharSequence text = bundle.getCharSequence(l4.a_2.a(0));
                    if (text != null) {
                        builder.a = text;
                    }
                    Layout.Alignment alignment = (Layout.Alignment) bundle.getSerializable(l4.a_2.a(1));
                    if (alignment != null) {
                        builder.c = alignment;
                    }
                    Layout.Alignment secondAlignment = (Layout.Alignment) bundle.getSerializable(l4.a_2.a(2));
                    if (secondAlignment != null) {
                        builder.d = secondAlignment;
                    }
                    Bitmap bitmap = (Bitmap) bundle.getParcelable(l4.a_2.a(3));
                    if (bitmap != null) {
                        builder.b = bitmap;
                    }
                    // Value and type form a pair: keys 4 and 5 must both exist, or neither field
                    // is touched.
                    if (bundle.containsKey(l4.a_2.a(4)) && bundle.containsKey(l4.a_2.a(5))) {
                        float value = bundle.getFloat(l4.a_2.a(4));
                        int type = bundle.getInt(l4.a_2.a(5));
                        builder.e = value;
                        builder.f = type;
                    }
                    if (bundle.containsKey(l4.a_2.a(6))) {
                        builder.g = bundle.getInt(l4.a_2.a(6));
                    }
                    if (bundle.containsKey(l4.a_2.a(7))) {
                        builder.h = bundle.getFloat(l4.a_2.a(7));
                    }
                    if (bundle.containsKey(l4.a_2.a(8))) {
                        builder.i = bundle.getInt(l4.a_2.a(8));
                    }
                    // The second pair reads its value from key 10 and its type from key 9, the
                    // reverse of the first pair's order.
                    if (bundle.containsKey(l4.a_2.a(10)) && bundle.containsKey(l4.a_2.a(9))) {
                        float value = bundle.getFloat(l4.a_2.a(10));
                        int type = bundle.getInt(l4.a_2.a(9));
                        builder.k = value;
                        builder.j = type;
                    }
                    if (bundle.containsKey(l4.a_2.a(11))) {
                        builder.l = bundle.getFloat(l4.a_2.a(11));
                    }
                    if (bundle.containsKey(l4.a_2.a(12))) {
                        builder.m = bundle.getFloat(l4.a_2.a(12));
                    }
                    if (bundle.containsKey(l4.a_2.a(13))) {
                        builder.o = bundle.getInt(l4.a_2.a(13));
                        builder.n = true;
                    }
                    // Runs after the key 13 check, so builder.n ends true only when key 13 is
                    // present and key 14 holds true; a missing or false key 14 clears it even
                    // after key 13 was read.
                    if (!bundle.getBoolean(l4.a_2.a(14), false)) {
                        builder.n = false;
                    }
                    if (bundle.containsKey(l4.a_2.a(15))) {
                        builder.p = bundle.getInt(l4.a_2.a(15));
                    }
                    if (bundle.containsKey(l4.a_2.a(16))) {
                        builder.q = bundle.getFloat(l4.a_2.a(16));
                    }
                    return builder.a();
                }
            case 24:
                {
                    // Both the nested bundle and the int array are required; requireNonNull throws
                    // NullPointerException when either key is missing.
                    Bundle nested = bundle.getBundle(Integer.toString(0, 36));
                    Objects.requireNonNull(nested);
                    i4.d0_2 group = (i4.d0_2) i4.d0_2.f.f(nested);
                    int[] values = bundle.getIntArray(Integer.toString(1, 36));
                    Objects.requireNonNull(values);
                    // An empty array maps to Collections.emptyList(); otherwise m6.a_2.a_3
                    // receives 0, the array length and the array itself, so three ints give the
                    // bounds 0 and 3.
                    return new v4.j_2(group,
                            values.length == 0 ? Collections.emptyList()
                            : new m6.a_2.a_3(0, values.length, values));
                }
            default:
                {
                    // Missing keys give 0 for the three ints and 1.0F for the float, so an empty
                    // bundle yields z4.p_2(0, 0, 0, 1.0F).
                    int first = bundle.getInt(Integer.toString(0, 36), 0);
                    int second = bundle.getInt(Integer.toString(1, 36), 0);
                    int third = bundle.getInt(Integer.toString(2, 36), 0);
                    float ratio = bundle.getFloat(Integer.toString(3, 36), 1.0F);
                    return new z4.p_2(first, second, third, ratio);
                }
        }
    }

    /**
     * Extractors for the given {@link Uri}: the same as {@link #c()}.
     */
    @Override
    public m3.h_2[] g(Uri uri, Map map) {
        // The Uri and map are ignored, so every source gets the same single w3.w_2 extractor that
        // c() returns.
        return c();
    }

    /**
     * Returns the value of {@link FirebaseCommonRegistrar} for the given context.
     */
    @Override
    public String e(Context context) {
        // Nothing is cached, so each call runs FirebaseCommonRegistrar.a again.
        return FirebaseCommonRegistrar.a(context);
    }

    /**
     * Releasing does nothing, because the object holds nothing besides kind.
     */
    @Override
    public void release() {}
}
