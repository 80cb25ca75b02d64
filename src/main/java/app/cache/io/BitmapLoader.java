package app.cache.io;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.LruCache;

import app.cache.check.Preconditions;
import app.task.ObservableTask;
import androidx.core.os.CancellationSignal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

/**
 * Загрузчик изображений с кешем в памяти. Записи кеша различаются по размеру изображения.
 */
public class BitmapLoader {

    // поставщик потоков
    private StreamProvider source;
    private final Executor executor;
    /**
     * Stays null until setCacheSize, and without it every load decodes again.
     */
    private LruCache<BitmapKey,CachedBitmap> cache;

    public BitmapLoader(StreamProvider source, Executor executor){
       this.source=source;
       this.executor=executor;
    }

    /**
     * The whole stream is buffered first because the bytes are decoded twice, once for bounds and
     * once for pixels.
     */
    private Bitmap readBitmap(StreamArchive archive, int reqWidth, int reqHeight) throws IOException {
        // поточные данные
        ByteArrayOutputStream byteStream=new ByteArrayOutputStream();
        try {
            StreamUtils.copyStream(byteStream,archive.openStream(0));
        }
        catch (OutOfMemoryError ex){
            // пробуем почистить кеш
            if (cache!=null && cache.size()>0) {
               // On OutOfMemoryError with a non-empty cache, the cache is emptied and the stream
               // is reopened for one retry. A second error propagates.
               cache.evictAll();
               // еще раз попробуем
               byteStream.reset();
               StreamUtils.copyStream(byteStream,archive.openStream(0));
            }
            else
              throw ex;
        }
        return decodeSampledBytes(byteStream.toByteArray(),reqWidth,reqHeight);
    }

    // декодировать данные изображения подгоняя под размер
    private static Bitmap decodeSampledBytes(byte[] data, int reqWidth, int reqHeight) throws IOException {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        // Calculate inSampleSize
        options.inJustDecodeBounds = false;
        options.inSampleSize=1;
        // Sampling applies only when both sides exceed the request. For example, 4000x3000 with a
        // 500x500 request gives halves of 2000x1500, the factor grows 1→2→4 and stops because
        // 2000/4 is not above 500, so the image decodes at 1000x750.
        if (options.outWidth>reqWidth && options.outHeight>reqHeight) {
            int halfWidth=options.outWidth/2;
            int halfHeight=options.outHeight/2;
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfWidth/options.inSampleSize)>reqWidth && (halfHeight/options.inSampleSize)>reqHeight) {
                options.inSampleSize *= 2;
            }
        }
        while (true) {
            try {
                // Data that does not decode gives null, and null is not cached.
                return BitmapFactory.decodeByteArray(data, 0, data.length, options);
            }
            catch (OutOfMemoryError e){
                // увеличиваем коэффициент уменьшения, он всегда степень двойки
                if (options.inSampleSize==0)
                    options.inSampleSize=2;
                else
                    options.inSampleSize *= 2;
                // On each OutOfMemoryError the factor doubles. Once it would pass 1024, the load
                // fails with IOException.
                if (options.inSampleSize>1024) throw new IOException();
            }
        }
    }

    // загрузить изображение соответствующее
    private Bitmap loadBitmap(BitmapKey key) throws IOException {
        // достаем из кеша
        if (cache!=null) {
            try {
                CachedBitmap cachedBitmap = cache.get(key);
                if (cachedBitmap != null) {
                    // A recycled bitmap is dropped from the cache and loaded again.
                    if (!cachedBitmap.bitmap.isRecycled()) return cachedBitmap.bitmap;
                    // если изображение освобождено - из кеша его убрать нужно
                    cache.remove(key);
                }
            }
            catch (Throwable ex){
                Preconditions.requireTrueOrThrow(false,ex);
            }
        }
        StreamProvider provider;
       synchronized (this) {
            provider=source;
       }
       StreamArchive archive=provider.openArchive(key.url);
       // A null archive gives null, and nothing is cached.
       if (archive==null) return null;
       // читаем изображение в кеш
       try {
           Bitmap result=readBitmap(archive, key.width, key.height);
           // если есть куда, то в кеш
           if (result!=null && cache!=null) {
               try {
                  cache.put(key, new CachedBitmap(result));
               }
               catch (Throwable ex){
                   Preconditions.requireTrueOrThrow(false,ex);
               }
           }
           return result;
       }
       catch (IOException e){
           // Subclasses may return a fallback bitmap here. The default rethrows. A fallback is not
           // cached.
           return handleError(e,key.url);
       }
       finally {
          // The archive is closed on every path.
          StreamUtils.closeQuietly(archive);
       }
    }

    /*
     * Провести загрузку изображения на указанный RECT
     */
    public void load(final String url, final int width, final int height, ObservableTask.ResultObserver<Bitmap> onLoadListener) {
        loadWithHandle(url, width, height, onLoadListener, null);
    }

    /**
     * Провести загрузку изображения с учетом размера. Метод запускает выполнение
     * в соответствии с параметром {@link #executor} и добавляет задачу
     * в handle. Если он равен null - задача в нем не регистрируется.
     */
    public void loadWithHandle(final String url, final int width, final int height,
                               ObservableTask.ResultObserver<Bitmap> onLoadListener, CancellationSignal handle) {
        // Each call creates a new task. Concurrent loads of the same key are not merged, so each
        // one decodes and puts its own result.
        BitmapTask task = new BitmapTask(this, new BitmapKey(url, width,height));
        task.addResultObserver(onLoadListener);
        // Uses the loader's executor, not ObservableTask.start.
        task.executeOnExecutor(executor);
        if (handle!=null)
            handle.setOnCancelListener(task);
    }

    /**
     * Вызывается при ошибках загрузки, по умолчанию пробрасывает ошибку
     *
     * @param e ошибка загрузки
     */
    protected Bitmap handleError(IOException e, String url) throws IOException {
        throw e;
    }

    /**
     * Задать максимальный размер кеша для изображений в байтах
     */
    public void setCacheSize(int limit){
        Preconditions.requireTrue(limit>0);
        // The limit is in bytes because sizeOf returns byteCount. For example, 8388608 holds two
        // 1000x1000 ARGB_8888 bitmaps of 4000000 bytes each. Calling this again replaces the cache
        // and drops all entries.
        cache = new LruCache<BitmapKey, CachedBitmap>(limit) {
            @Override
            protected int sizeOf(BitmapKey key, CachedBitmap value) {
                return value.byteCount;
            }
        };
    }

    /**
     * Полностью очистить кеш изображений
     */
    public void clearCache(){
        if (cache!=null) cache.evictAll();
    }

    /**
     * Удалить указанное изображение из кеша
     */
    public void removeFromCache(String url, int width, int height) {
      if (cache!=null) cache.remove(new BitmapKey(url,width,height));
    }

    /**
     * Задача по выборке изображения
     */
    private static class BitmapTask extends ObservableTask<Void,Bitmap>
            implements CancellationSignal.OnCancelListener {

        /**
         * Held weakly, so a collected loader makes compute return null.
         */
        private final WeakReference<BitmapLoader> loaderRef;
        private final BitmapKey key;

        BitmapTask(BitmapLoader loader, BitmapKey key) {
            this.loaderRef=new WeakReference<BitmapLoader>(loader);
            this.key=key;
        }

        @Override
        public void onCancel() {
            // Cancels without interrupting a load that is already running.
            cancel(false);
        }

        @Override
        protected Bitmap compute(Void... params) {
            BitmapLoader loader=loaderRef.get();
            try {
                // A task cancelled before it starts does no loading.
                if (loader!=null && !isCancelled())
                    return loader.loadBitmap(key);
            }
            catch (IOException e){
                Preconditions.throwWrapped(e);
            }
            return null;
        }
    }

    /**
     * Запись в кеше
     */
    private static class CachedBitmap {

        final Bitmap bitmap;
        final int byteCount;

        private CachedBitmap(Bitmap bitmap) {
            this.bitmap=bitmap;
            // From KitKat on, the allocation size is used, which can exceed getByteCount for a
            // reused bitmap. The value is fixed when the entry is created.
            this.byteCount= Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    ? bitmap.getAllocationByteCount() : bitmap.getByteCount();
        }
    }

    /**
     * Ключ для кеша изображений
     */
    private static class BitmapKey{
        /**
         * The same url with different sizes gives separate entries. The url must not be null,
         * because equals and hashCode call into it.
         */
        final String url;
        final int width;
        final int height;

        BitmapKey(String url, int viewportWidth, int viewportHeight) {
            this.url =url;
            this.width = viewportWidth;
            this.height = viewportHeight;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof BitmapKey) {
                BitmapKey other=(BitmapKey)obj;
                return url.equals(other.url) && width ==other.width && height ==other.height;
            }
            return false;
        }

        @Override
        public int hashCode() {
            int result = url.hashCode();
            result = 31 * result + width;
            result = 31 * result + height;
            return result;
        }
    }
}
