package pro.ralbera.app.listener;

import android.support.annotation.Nullable;

import java.util.List;

import pro.ralbera.app.model.CacheInfo;

public interface ProcessCallbacks {

    interface ProcessListener {

        void onProcessesLoaded(@Nullable List<CacheInfo> processes);

        void onProcess(int index, int count, @Nullable String name, long time, CacheInfo info);

        void onDone();
    }

    interface ProgressListener {

        void onStart();

        void onProgress(int value, int max);

        void onFinished(long value);
    }
}
