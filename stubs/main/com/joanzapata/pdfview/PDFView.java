// Stand-in for the joanzapata PDF viewer: remembers the loaded file, renders nothing.
package com.joanzapata.pdfview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;

public class PDFView extends View {
    private File mFile;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /** The file of the last load(), or null. */
    public File getFile() {
        return mFile;
    }

    public class Configurator {
        private final File mSource;

        private Configurator(File file) {
            mSource = file;
        }

        public Configurator defaultPage(int page) {
            return this;
        }

        public Configurator showMinimap(boolean show) {
            return this;
        }

        public Configurator enableSwipe(boolean enable) {
            return this;
        }

        public void load() {
            mFile = mSource;
        }
    }
}
