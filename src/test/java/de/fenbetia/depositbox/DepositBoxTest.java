/*
 * Exercises DepositBox, which stores versioned files per owner for Job objects, by opening several
 * boxes with different owner names on the same root to act as separate writers and readers. open
 * builds each box with a do-nothing observer, a path lambda that takes the first path it is given,
 * audit data stamped with the owner, and the recover flag. Every opened box is recorded, so
 * shutdown closes it after each test. The tests cover reading the latest version back, refusing a
 * write based on a stale version, a corrupt newest file with and without recovery, and a file
 * whose checksum no longer matches.
 */
package de.fenbetia.depositbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.fenbetia.desktopclient.core.util.ObjectMapperProvider;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.JobStage;
import de.fenbetia.desktopclient.model.job.JobFindings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DepositBoxTest {

    @TempDir
    Path root;

    /**
     * Collects every opened box so that each one is shut down after the test, even when the test
     * fails midway.
     */
    private final List<DepositBox<Job>> boxes = new java.util.ArrayList<>();

    private DepositBox<Job> open(String owner, boolean recover) throws Exception {
        // The observer ignores all three events, so the tests check only the files on disk and the
        // values the box returns.
        DepositEventObserver<Job> ignore = new DepositEventObserver<>() {
            public void onRemoveObject(DepositItem item, Job data) { }
            public void onUpdateObject(DepositItem item, Job data) { }
            public void onAddObject(DepositItem item, Job data) { }
        };
        var box = new DepositBox<>(root, owner, ObjectMapperProvider.get(),
                new DefaultDepositConverter<>(Job.class, ObjectMapperProvider.get()),
                paths -> paths.getFirst(),
                (reason, ownerId) -> new DepositItem.DepositAuditData(ownerId, "tester", reason, Instant.now()),
                ignore, recover);
        box.initialize();
        boxes.add(box);
        return box;
    }

    @AfterEach
    void shutdown() throws Exception {
        for (var box : boxes) {
            box.shutdown();
        }
    }

    /**
     * Jobs are compared as JSON trees, so equality rests on the serialized fields and not on
     * Job.equals.
     */
    private static Object json(Job job) {
        return ObjectMapperProvider.get().valueToTree(job);
    }

    private static Job job(String summary) {
        // Every job has the id job-1, so all writes in a test hit the same object and only the
        // summary differs.
        return Job.builder().id("job-1").createdBy("me").stage(JobStage.DEVICE_PREPARED)
                .findings(JobFindings.builder().summary(summary).build()).build();
    }

    @Test
    void writtenObjectIsReadBackByAnotherBoxWithItsVersionAndChecksum() throws Exception {
        var writer = open("alice", false);
        Path file = writer.writeObject("job-1", "create", job("first"));
        var second = job("second");
        writer.writeObject("job-1", "update", second);

        // Files are named owner.version, here alice.1 for the first version of job-1.
        assertEquals("alice.1", file.getFileName().toString());
        var reader = open("bob", false);
        Job read = reader.getData("job-1").orElseThrow();
        assertEquals(json(second), json(read));
        var item = reader.getDepositItem("job-1").orElseThrow();
        // version counts the writes of the object, 2 after create and update; 10 is the model
        // version the box records for Job.
        assertEquals(2, item.object().version());
        assertEquals(10, item.object().modelVersion());
        // The checksum must be 64 lowercase hex digits, the length of a 256-bit hash written in
        // hex.
        assertTrue(item.object().checksum().matches("[0-9a-f]{64}"));
    }

    @Test
    void writingOverAVersionAnotherOwnerAlreadyWroteIsADirtyWrite() throws Exception {
        var alice = open("alice", false);
        alice.writeObject("job-1", "create", job("first"));
        var bob = open("bob", false);
        bob.writeObject("job-1", "update", job("bob's"));

        // Alice last wrote version 1, but bob's update made version 2, so her update is refused
        // and the message names version 2.
        var conflict = assertThrows(DirtyWriteException.class, () -> alice.writeObject("job-1", "update", job("alice's")));
        assertTrue(conflict.getMessage().contains("version 2"));
    }

    @Test
    void corruptLatestFileIsRecoveredFromTheVersionBelowOrSkipped() throws Exception {
        var alice = open("alice", false);
        var good = job("good");
        alice.writeObject("job-1", "create", good);
        alice.shutdown();
        // A truncated file named alice.2 now sits above the valid alice.1 as the newest version.
        Files.writeString(root.resolve("job-1").resolve("alice.2"), "{ truncated");

        var skipping = open("carol", false);
        // Without recovery, the corrupt newest file leaves the object unreadable, so getData is
        // empty.
        assertTrue(skipping.getData("job-1").isEmpty());
        skipping.shutdown();

        var recovering = open("dave", true);
        assertEquals(json(good), json(recovering.getData("job-1").orElseThrow()));
        // With recovery, the good version is returned and written again under the new owner as the
        // next version, dave.3.
        assertTrue(Files.exists(root.resolve("job-1").resolve("dave.3")));
    }

    @Test
    void tamperedFileFailsItsChecksum() throws Exception {
        var alice = open("alice", false);
        Path file = alice.writeObject("job-1", "create", job("original"));
        alice.shutdown();
        // Replacing one word keeps the JSON valid, so only the checksum can cause the file to be
        // rejected.
        Files.writeString(file, Files.readString(file).replace("original", "tampered"));

        assertTrue(open("bob", false).getData("job-1").isEmpty());
    }
}
