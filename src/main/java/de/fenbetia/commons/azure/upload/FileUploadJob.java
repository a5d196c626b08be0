/*
 * Groups a job, a progress callback of two longs and the files to upload. A record compares a
 * varargs array by reference, so equals, hashCode and toString are overridden to use the array's
 * contents.
 */
package de.fenbetia.commons.azure.upload;

import de.fenbetia.desktopclient.model.job.Job;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;

public record FileUploadJob(Job job, BiConsumer<Long, Long> progressCallback, FileUploadItem... files) {

    public List<FileUploadItem> fileList() {
        // A null array yields an empty list; otherwise it yields an unmodifiable list, which
        // rejects null elements.
        return files != null ? List.of(files) : List.of();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FileUploadJob that)) return false;
        return Objects.equals(job, that.job)
            && Objects.equals(progressCallback, that.progressCallback)
            && java.util.Arrays.equals(files, that.files);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(job, progressCallback);
        result = 31 * result + java.util.Arrays.hashCode(files);
        return result;
    }

    @Override
    public String toString() {
        return "FileUploadJob[" +
            "job=" + job.getId() +
            ", progressCallback=" + progressCallback +
            ", files=" + java.util.Arrays.toString(files) +
            ']';
    }
}
