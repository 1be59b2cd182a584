/*
 * Stand-in for the runtime string-override library (no registry serves it). It holds the
 * phrases per locale, wraps a context so that its Resources answer getString/getText with the
 * phrase where one is set, records through a ViewPump interceptor which string ids inflated
 * views took, and re-applies them to a view tree.
 */
package strings.runtime.store;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.github.inflationx.viewpump.InflateResult;
import io.github.inflationx.viewpump.Interceptor;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class PhraseStore {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private static final Map<Locale, HashMap<String, String>> phrases = new ConcurrentHashMap<>();
    private static final WeakHashMap<View, int[]> viewIds = new WeakHashMap<>();
    private static final WeakHashMap<Resources, Resources> wrapped = new WeakHashMap<>();

    /**
     * Records the text and hint ids of each inflated TextView and shows the current phrases in it.
     */
    public static final Interceptor INTERCEPTOR = chain -> {
        InflateResult result = chain.proceed(chain.request());
        View view = result.view();
        AttributeSet attrs = result.attrs();
        if (view instanceof TextView && attrs != null) {
            int[] ids = {attrs.getAttributeResourceValue(ANDROID, "text", 0), attrs.getAttributeResourceValue(ANDROID, "hint", 0)};
            if (ids[0] != 0 || ids[1] != 0) {
                viewIds.put(view, ids);
                apply((TextView) view, ids);
            }
        }
        return result;
    };

    private PhraseStore() {
    }

    /**
     * Replaces the phrases of a locale; keys are string resource names.
     */
    public static void setPhrases(Locale locale, HashMap<String, String> newPhrases) {
        if (newPhrases == null) {
            phrases.remove(locale);
        } else {
            phrases.put(locale, new HashMap<>(newPhrases));
        }
    }

    /**
     * A context whose Resources answer string lookups with the current phrases.
     */
    public static Context wrapContext(Context base) {
        return new ContextWrapper(base) {
            @Override
            public Resources getResources() {
                return wrap(super.getResources());
            }
        };
    }

    /**
     * Shows the current phrases again in every recorded view of the tree.
     */
    public static void reword(View view) {
        int[] ids = viewIds.get(view);
        if (ids != null) {
            apply((TextView) view, ids);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                reword(group.getChildAt(i));
            }
        }
    }

    private static void apply(TextView view, int[] ids) {
        Resources res = view.getContext().getResources();
        if (ids[0] != 0) {
            view.setText(text(res, ids[0], null));
        }
        if (ids[1] != 0) {
            view.setHint(text(res, ids[1], null));
        }
    }

    private static Resources wrap(Resources base) {
        if (base instanceof PhraseResources) {
            return base;
        }
        synchronized (wrapped) {
            Resources res = wrapped.get(base);
            if (res == null) {
                res = new PhraseResources(base);
                wrapped.put(base, res);
            }
            return res;
        }
    }

    /**
     * The phrase set for the string id in the current locale, else the resource's own text.
     */
    private static CharSequence text(Resources res, int id, PhraseResources own) {
        HashMap<String, String> current = phrases.get(Locale.getDefault());
        if (current != null) {
            try {
                String phrase = current.get(res.getResourceEntryName(id));
                if (phrase != null) {
                    return phrase;
                }
            } catch (Resources.NotFoundException e) {
                // Not a resource id: no phrase for it.
            }
        }
        return own != null ? own.baseText(id) : res.getText(id);
    }

    private static class PhraseResources extends Resources {
        PhraseResources(Resources base) {
            // The base's class loader, so that drawables named by class (the framework's progress
            // spinner) load; the deprecated constructor would take the system's.
            super(base.getClassLoader());
            setImpl(base.getImpl());
        }

        CharSequence baseText(int id) {
            return super.getText(id);
        }

        @Override
        public CharSequence getText(int id) {
            return text(this, id, this);
        }

        @Override
        public CharSequence getText(int id, CharSequence def) {
            try {
                return getText(id);
            } catch (NotFoundException e) {
                return def;
            }
        }

        @Override
        public String getString(int id) {
            return getText(id).toString();
        }
    }
}
