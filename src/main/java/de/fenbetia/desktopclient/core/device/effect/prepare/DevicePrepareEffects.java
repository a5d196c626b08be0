/*
 * Runs device preparation for jobs as a chain of store effects, each pairing an action stream with
 * the latest device and/or job state through withLatestFrom. A selected-job shortcut or a matching
 * action leads to a DevicePrepareAction, a DeviceAlreadyPreparedAction or a failure. The
 * DevicePrepareAction then calls the device manager, and its result becomes a success or failure
 * action. Success in turn triggers relating the device to the job and a possible low-battery
 * warning. Every emitted action is chained to its trigger with followingOn, and an action that
 * arrives before both state streams have emitted is dropped by withLatestFrom.
 */
package de.fenbetia.desktopclient.core.device.effect.prepare;

import de.fenbetia.dc.commons.api.exception.NoDevicePresentException;
import de.fenbetia.desktopclient.core.device.Device;
import de.fenbetia.desktopclient.core.device.DeviceClass;
import de.fenbetia.desktopclient.core.device.DeviceSelectors;
import de.fenbetia.desktopclient.core.device.DeviceState;
import de.fenbetia.desktopclient.core.device.information.DeviceInformation;
import de.fenbetia.desktopclient.core.device.information.ecg.ECGDeviceInformation;
import de.fenbetia.desktopclient.core.device.manager.DeviceManager;
import de.fenbetia.desktopclient.core.notification.Notification;
import de.fenbetia.desktopclient.core.notification.NotificationSeverity;
import de.fenbetia.desktopclient.core.notification.actions.NotificationDialogAction;
import de.fenbetia.desktopclient.core.util.I18n;
import de.fenbetia.desktopclient.job.JobSelectors;
import de.fenbetia.desktopclient.job.JobState;
import de.fenbetia.desktopclient.job.actions.JobStageTransitionAction;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.JobStage;
import de.fenbetia.desktopclient.model.job.JobType;
import de.fenbetia.desktopclient.model.job.exam.ExamSettings;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.models.Action;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Observable;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Effects to prepare a device for a job.
 */
@Component
public class DevicePrepareEffects extends EffectCreator {

  /**
   * Names under which createEffect registers the corresponding effects below.
   */
  public static final String PREPARE_JOB_WITH_MATCHING_DEVICE =
      "Prepare Job with matching device";
  public static final String RELATE_DEVICE_WHEN_MEASUREMENT_JOB_SAVED =
      "Relate the prepared device once a job from measurements has been saved";
  public static final String SHOW_LOW_BATTERIE_NOTIFICATION_IF_NECESSARY =
      "Show low batterie notification if necessary";

  private final Logger logger = LoggerFactory.getLogger(getClass());

  /**
   * Performs the actual write to the device in the "Prepare Device" effect; everything else here
   * only reads store state.
   */
  private final DeviceManager deviceManager;

  public DevicePrepareEffects(Store store, DeviceManager deviceManager) {
    super(store);
    this.deviceManager = deviceManager;
  }

  /**
   * Registers all effects once, run as the post-construct hook after the store and device manager
   * are injected; each effect then reacts independently to its own action type.
   */
  @PostConstruct
  @Override
  public void setup() {
    createEffect("Prepare Selected Job (via shortcut)", () -> {
      Observable<JobState> jobState$ = store.select(JobSelectors.selectState);
      Observable<DeviceState> deviceState$ =
          store.select(DeviceSelectors.selectState);
      Observable<DevicePrepareSelectedJobAction> actions$ =
          store.ofType(DevicePrepareSelectedJobAction.class);

      // The triple holds the action on the left, device state in the middle and job state on the
      // right, which is a different order from the next effect.
      return actions$.withLatestFrom(deviceState$, jobState$, Triple::of).flatMap(data -> {
        final JobState state = data.getRight();
        final DeviceState deviceState = data.getMiddle();
        final Job selectedJob = state.getSelected();
        // With no selected job or no connected device of the required class, the shortcut emits
        // nothing and gives no feedback.
        if (selectedJob != null) {
          DeviceClass deviceClass = deviceClassForJobType(selectedJob.getType());
          // When several devices of the class are connected, the first one the device state lists
          // is used.
          final Optional<Device> matchingDevice = deviceState.getDevicesByDeviceClass(deviceClass)
              .stream().findFirst();
          if (matchingDevice.isPresent()) {
            return Observable.just(
                new DevicePrepareMatchingAction(selectedJob, matchingDevice.get())
                    .followingOn(data.getLeft()));
          }
        }
        return Observable.empty();
      });
    });

    createEffect(PREPARE_JOB_WITH_MATCHING_DEVICE, () -> {
      Observable<DeviceState> deviceState$ = store.select(DeviceSelectors.selectState);
      Observable<DevicePrepareMatchingAction> actions$ =
          store.ofType(DevicePrepareMatchingAction.class);
      Observable<JobState> jobState$ = store.select(JobSelectors.selectState);

      // Here the middle is job state and the right is device state.
      return actions$.withLatestFrom(jobState$, deviceState$, Triple::of)
          .map(data -> {
            DeviceState ds = data.getRight();
            DevicePrepareMatchingAction action = data.getLeft();
            Device deviceFromAction = action.device;
            // Looks the device up again in current state, because it may have gone away since the
            // matching action was built; the state copy is then used for its current device
            // information.
            Optional<Device> deviceFromState = ds.find(deviceFromAction);
            if (deviceFromState.isEmpty()) {
              logger.warn("No suitable device present.");
              return new DevicePrepareFailureAction(
                  "prepare_device_failed-no_suitable_device_connected",
                  action.job).followingOn(action);
            }
            Device device = deviceFromState.get();

            DeviceInformation deviceInformation = device.getDeviceInformation();
            Job jobToPrepare = action.job;
            String referenceToken = deviceInformation.getReferenceToken();
            JobState jobState = data.getMiddle();
            // The device's reference token links it to a job already prepared on it; for example,
            // if the token belongs to job A, re-preparing A proceeds, preparing job B yields
            // DeviceAlreadyPreparedAction, and a token matching no job also proceeds.
            Optional<Job> jobForReferenceToken = jobState.findJobForReferenceToken(referenceToken);

            if (jobForReferenceToken.isEmpty() ||
                jobToPrepare.getId().equals(jobForReferenceToken.get().getId())) {
              return new DevicePrepareAction(jobToPrepare, device).followingOn(action);
            } else {
              return new DeviceAlreadyPreparedAction(device, jobToPrepare, referenceToken)
                  .followingOn(action);
            }
          });
    });

    createEffect("Prepare Device, job and device are known", () -> {
      Observable<DevicePrepareAction> actions$ =
          this.actions$.ofType(DevicePrepareAction.class);
      Observable<DeviceState> deviceState$ = store.select(DeviceSelectors.selectState);
      return actions$.withLatestFrom(deviceState$, Pair::of).flatMap(data -> {
        DevicePrepareAction action = data.getLeft();
        DeviceState deviceState = data.getRight();
        Job job = action.getEntity();

        // Presence is checked once more right before writing, since the device may disconnect
        // between the matching check and this action.
        Optional<Device> optionalDevice = deviceState.find(action.getDevice());

        if (optionalDevice.isEmpty()) {
          return Observable.just(
              new DevicePrepareFailureAction(
                  "prepare_device_failed-no_suitable_device_connected", job)
                  .followingOn(action));
        }
        Device device = optionalDevice.get();

        // The updated job records the device returned by the manager, not the pre-prepare copy,
        // and is stamped with the local time at success.
        return deviceManager.prepareDevice(device, job).map(result -> {
          Job updatedJob = job.with(j -> j.preparedDevice(result.device())
              .sentToDeviceDate(LocalDateTime.now()));

          return new DevicePrepareSuccessAction(result.device(), updatedJob).followingOn(action);
        }).onErrorReturn(e -> {
          logger.error("Failed to prepare device. Caused by", e);
          // A missing device reported by the manager maps to the same message key as a device
          // missing from state; other errors pass their exception message instead.
          if (e instanceof NoDevicePresentException) {
            return new DevicePrepareFailureAction(
                "prepare_device_failed-no_suitable_device_connected", job)
                .followingOn(action);
          }
          return new DevicePrepareFailureAction(e.getMessage(), job).followingOn(action);
        }).toObservable();

      });
    });

    createEffect(
        "GIVEN DevicePrepareSuccessAction "
            + "WHEN matching Job for DeviceInformation is present "
            + "THEN DeviceRelatesToJob", () -> {
          Observable<JobState> jobState$ = store.select(JobSelectors.selectState);
          Observable<DevicePrepareSuccessAction> actions$ =
              store.ofType(DevicePrepareSuccessAction.class);

          return actions$.withLatestFrom(jobState$, Pair::of).flatMap(data -> {
            DevicePrepareSuccessAction action = data.getLeft();
            Device device = action.device;
            JobState jobState = data.getRight();

            // Matches by id against current job state and relates the state's copy of the job, not
            // the updated copy carried by the action; if the job is no longer in state, nothing is
            // emitted.
            Optional<Job> match = jobState.getEntities().stream()
                .filter(job -> job.getId().equals(action.getEntity().getId()))
                .findFirst();

            if (match.isPresent()) {
              Action deviceRelatesToJobAction = new DeviceRelatesToJobAction(device, match.get())
                  .followingOn(action);

              return Observable.just(deviceRelatesToJobAction);
            } else {
              return Observable.empty();
            }

          });
        });

    createEffect(RELATE_DEVICE_WHEN_MEASUREMENT_JOB_SAVED, () -> {
      Observable<JobState> jobState$ = store.select(JobSelectors.selectState);
      Observable<DeviceState> deviceState$ = store.select(DeviceSelectors.selectState);

      // Reacts only to the single transition from CREATE_FROM_MEASUREMENTS to DEVICE_PREPARED; all
      // other stage changes are ignored.
      return store.ofType(JobStageTransitionAction.class)
          .filter(action -> action.getFromStage() == JobStage.CREATE_FROM_MEASUREMENTS
              && action.getToStage() == JobStage.DEVICE_PREPARED)
          .withLatestFrom(jobState$, deviceState$, Triple::of)
          .flatMap(data -> {
            JobStageTransitionAction action = data.getLeft();
            // The job must already be in job state, otherwise orElseThrow throws inside this
            // flatMap.
            Job job = data.getMiddle().find(action.getJobId()).orElseThrow();
            if (isRelatedDevicePresent(job, data.getRight())) {
              return Observable.just(
                  new DeviceRelatesToJobAction(job.getPreparedDevice(), job).followingOn(action));
            }
            return Observable.empty();
          });
    });

    createEffect(SHOW_LOW_BATTERIE_NOTIFICATION_IF_NECESSARY, () -> {
      Observable<DeviceState> deviceState$ = store.select(DeviceSelectors.selectState);
      Observable<DevicePrepareSuccessAction> actions$ =
          store.ofType(DevicePrepareSuccessAction.class);

      return actions$.withLatestFrom(deviceState$, Pair::of)
          .flatMap(data -> {
            DevicePrepareSuccessAction action = data.getLeft();
            DeviceState deviceState = data.getRight();

            // No warning is shown if the prepared device is no longer in device state.
            Optional<Device> deviceOpt = deviceState.find(action.device);
            if (deviceOpt.isEmpty()) {
              return Observable.empty();
            }

            Device device = deviceOpt.get();
            DeviceInformation deviceInfo = device.getDeviceInformation();

            // HEARTX devices are checked by remaining recording days against the exam length;
            // every other device class is checked only by its low-voltage flag.
            boolean isEcg = device.getDeviceType().getDeviceClass() == DeviceClass.HEARTX;
            String notificationMessage = null;

            if (isEcg) {
              Job job = action.getEntity();
              // Requires that HEARTX devices carry ECGDeviceInformation. For example, a 7-day exam
              // with 3 possible days warns with "7 days" and "3 days", while 7 against 7 gives no
              // warning.
              Integer possibleRecordingDays =
                  ((ECGDeviceInformation) deviceInfo).getRecordingDaysAtCurrentCharge();
              int durationInDays = getDurationInDays(job);
              if (possibleRecordingDays < durationInDays) {
                String durationString = getDurationString(durationInDays);
                String possibleDurationString = getDurationString(possibleRecordingDays);
                notificationMessage =
                    I18n.$("The battery level is insufficient for the configured measurement duration of "
                            + "{0}. The current charge will only last about {1}. Please continue charging "
                            + "the device until it is sufficiently charged before starting the "
                            + "measurement.",
                        durationString,
                        possibleDurationString);
              }
            } else if (deviceInfo.isAccumulatorVoltageLow()) {
              notificationMessage =
                  I18n.$(
                      "The battery voltage is too low. There may be insufficient power to complete"
                          + " the measurement series. Please replace the batteries with new ones "
                          + "before starting the measurement series.");
            }

            // A null message means neither check failed, so nothing is emitted.
            if (notificationMessage != null) {
              String title = I18n.$("Battery level low");
              final Notification notification = Notification.builder()
                  .title(title)
                  .message(notificationMessage)
                  .severity(NotificationSeverity.WARN)
                  .build();

              return Observable.just(
                  new NotificationDialogAction(notification).followingOn(action));
            }
            return Observable.empty();
          });
    });
  }

  /**
   * True only when the job is in DEVICE_PREPARED, has a prepared device, and that device is
   * currently in device state; the null check avoids looking up a device that was never set.
   */
  private boolean isRelatedDevicePresent(Job job, DeviceState deviceState) {
    boolean isRelatedDevicePresent = false;
    if (job.getStage() == JobStage.DEVICE_PREPARED) {
      Device preparedDevice = job.getPreparedDevice();
      if (preparedDevice != null) {
        isRelatedDevicePresent = deviceState.find(preparedDevice).isPresent();
      }
    }
    return isRelatedDevicePresent;
  }

  /**
   * Only the first exam phase's duration counts, and toDays keeps whole days only, so 2 days 20
   * hours becomes 2.
   */
  private int getDurationInDays(Job job) {
    ExamSettings examSettings = job.getExamSettings();
    Duration recordingDuration = examSettings.getPhases().getFirst().getDuration();
    return (int) recordingDuration.toDays();
  }

  /**
   * Uses the singular pattern only for exactly 1; 0 and all other numbers take the plural pattern,
   * with the number filled into {0}.
   */
  private String getDurationString(int number) {
    String durationString = I18n.$("{0} days", number);
    if (number == 1) {
      durationString = I18n.$("{0} day", number);
    }
    return durationString;
  }

  /**
   * ECG jobs need a HEARTX device; every other job type maps to MOB.
   */
  private static DeviceClass deviceClassForJobType(JobType jobType) {
    return jobType == JobType.ECG
        ? DeviceClass.HEARTX
        : DeviceClass.MOB;
  }

}
