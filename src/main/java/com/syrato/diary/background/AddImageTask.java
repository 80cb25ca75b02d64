/*
 * Copies an image the user picked into the backgrounds store as background work, and shows a toast
 * if it fails in an expected way. compute builds a timestamped file name, opens the image through
 * the content resolver and hands the stream to ContentRepository.insertBackground. Any failure
 * text is kept in errorMessage, which onPostExecute shows once the work is done.
 */
package com.syrato.diary.background;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import app.cache.check.Preconditions;
import app.cache.check.UserMessageException;
import app.cache.io.StreamUtils;
import app.task.ObservableTask;

import com.syrato.diary.R;
import com.syrato.diary.content.Background;
import com.syrato.diary.content.ContentRepository;
import com.syrato.diary.util.FileUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Date;

class AddImageTask extends ObservableTask<Void, Void> {

    /**
     * Holds the application context weakly; compute and onPostExecute both skip their work once it
     * has been collected.
     */
    private final WeakReference<Context> contextRef;
    private final Uri imageUri;

    /**
     * Written by compute and read by onPostExecute; it stays null on success, so no toast is
     * shown.
     */
    private String errorMessage;


    AddImageTask(Context context, Uri imageUri) {
        contextRef = new WeakReference<>(context.getApplicationContext());
        this.imageUri = imageUri;
    }

    @Override
    protected Void compute(Void... voids) {
        Context context = contextRef.get();
        if (context == null) return null;

        // Current epoch millis plus the extension FileUtils finds for the URI, so millis 1000 with
        // extension png gives 1000.png.
        String imageName = Long.toString(new Date().getTime()) +
                '.' + FileUtils.getExtension(context, imageUri);

        ContentRepository repository = new ContentRepository(context);
        try {
            // Passed with a null id and predefined false, unlike the asset backgrounds, which are
            // inserted as predefined.
            Background background = new Background(null, imageName, false);

            InputStream input = context.getContentResolver().openInputStream(imageUri);
            Preconditions.requireNonNull(input);
            repository.insertBackground(background, input);

        } catch (FileNotFoundException ex) {
            Preconditions.logException(ex);
            errorMessage = context.getString(R.string.image_add_error);
        } catch (NullPointerException ex) {
            Preconditions.throwLogged(ex, "201708241321 uri=", imageUri);
        } catch (SecurityException ex) {
            Preconditions.throwLogged(ex, "201708241436");
        } catch (UserMessageException ex) {
            errorMessage = ex.getErrorMessage(context);
        } finally {
            // Closes the repository on every path out of the try block.
            StreamUtils.closeQuietly(repository);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        Context context = contextRef.get();
        if (context != null) {
            String message = errorMessage;
            if (message != null) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
