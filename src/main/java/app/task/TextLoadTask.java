/*
 * Reads a whole text, from an asset or a content Uri, into a String in the background. It returns
 * the text paired with the exception that stopped it, if any. The constructor picks the
 * TextSource. compute opens a Reader from it, appends 4096 chars at a time to a StringBuilder,
 * then closes the reader. Failures while opening come back as (null, exception); read and close
 * failures go to Preconditions.throwWrapped instead.
 */
package app.task;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import app.cache.check.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.ref.WeakReference;

public class TextLoadTask extends ObservableTask<Void,Pair<String,Exception>> {

    private final TextSource source;

    public TextLoadTask(Context context, Uri uri) {
        this.source=new UriSource(context,uri);
    }

    public TextLoadTask(Context context,String assetName) {
        this.source=new AssetSource(context,assetName);
    }

    /**
     * Произвести вычисления. Замечание: в этом методе нельзя изменять UI!
     *
     * @param params - параметры задачи
     * @return результат работы этой задачи
     */
    @Override
    protected Pair<String, Exception> compute(Void... params) {
        // оценка минимальной длины
        Integer length=source.estimatedLength();
        // строка результата будет с такой длины
        StringBuilder stb=length!=null ? new StringBuilder(length) : new StringBuilder();
        // читаем текст
        Reader reader;
        // SecurityException is unchecked, so it is caught on its own and returned the same way as
        // an IOException.
        try {
            reader = source.openReader();
        }
        catch (SecurityException e) {
           return Pair.create(null,e);
        }
        catch (IOException e) {
            return Pair.create(null,e);
        }
        // A null reader means the weakly held context is gone. The result is then (null, null),
        // which differs from an error result.
        if (reader==null) return Pair.create(null,null);
        // прочитать целиком
        try {
            char[] buff = new char[2048 * 2];
            int n;
            while ((n = reader.read(buff, 0, buff.length)) != -1) {
                stb.append(buff, 0, n);
            }
        }
        catch (IOException e) {
            Preconditions.throwWrapped(e);
        }
        finally {
            try {
                // Closing the InputStreamReader also closes the asset or Uri stream beneath it.
                reader.close();
            }
            catch (IOException e) {
                Preconditions.throwWrapped(e);
            }
        }
        return Pair.create(stb.toString(),null);
    }

    // базовый поставщик контекста
    private static abstract class ContextSource implements TextSource {
        private final WeakReference<Context> contextRef;

        ContextSource(Context context) {
           // Only the application context is kept, and weakly, so a pending task does not hold an
           // Activity.
           this.contextRef=new WeakReference<Context>(context.getApplicationContext());
        }

        /**
         * Returns null once the context has been collected; each openReader checks for this before
         * use.
         */
        protected Context getContext() { return contextRef.get();}
    }

    // получение текста из assets
    private static class AssetSource extends ContextSource {
        private final String assetName;

        AssetSource(Context context,String assetName){
            super(context);
            this.assetName=assetName;
        }

        @Override
        public Integer estimatedLength() {
            // No size hint, so compute starts with a default-capacity StringBuilder.
            return null;
        }

        @Override
        public Reader openReader() throws IOException {
            Context context=getContext();
            if (context==null) return null;
            // InputStreamReader without a charset decodes with the platform default charset.
            return new InputStreamReader(context.getResources().getAssets().open(assetName));
        }
    }

    // получение текста по Uri
    private static class UriSource extends ContextSource {
        private final Uri uri;

        UriSource(Context context,Uri uri) {
           super(context);
            this.uri = uri;
        }

        @Override
        public Integer estimatedLength() {
            return null;
        }

        @Override
        public Reader openReader() throws IOException {
            Context context=getContext();
            if (context==null) return null;
            InputStream stream=context.getContentResolver().openInputStream(uri);
            // ContentResolver.openInputStream may return null. That case becomes a Preconditions
            // failure instead of a reader over null.
            Preconditions.requireNonNull(stream);
            return new InputStreamReader(stream);
        }
    }

    // общий источник текста
    private interface TextSource  {

        Reader openReader() throws IOException;

        /**
         * Null means the length is unknown. A value becomes the StringBuilder's initial capacity.
         */
        Integer estimatedLength();
    }
}
