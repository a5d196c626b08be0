/*
 * Builds the averages panel for a job by computing five rows of averages from the job's recording
 * with an AverageValuesProvider and pairing them with translated period, column and placeholder
 * labels.
 */
package de.fenbetia.desktopclient.core.report.jte.components.averagevalues;

import de.fenbetia.commons.ImmutableList;
import de.fenbetia.desktopclient.core.recording.Recording;
import de.fenbetia.desktopclient.core.report.jte.components.period.PeriodLabels;
import de.fenbetia.desktopclient.core.util.I18n;
import de.fenbetia.desktopclient.model.job.Job;
import de.fenbetia.desktopclient.model.job.exam.AbpmExamSettings;

import org.mapstruct.Mapper;
import org.mapstruct.Named;

/**
 * Mapper from recording data to an average value panel.
 */
@Mapper
public interface AverageValuesPanelMapper {

    @Named("averageValuesPanel")
    default AverageValuesPanel toReport(Job job) {
        Recording recording = job.getRecording();
        // The job's exam settings must be AbpmExamSettings, or the cast throws ClassCastException.
        // The provider uses them to find the night interval.
        AverageValuesProvider provider = new AverageValuesProvider((AbpmExamSettings) job.getExamSettings());

        // Only systole and diastole get goals, so the other three rows show the placeholder in
        // their goal cells.
        ImmutableList<AverageValuesRow> rows = ImmutableList.of(
                provider.getSystoleAverages(recording).toRow(I18n.$("Systole"), I18n.$("mmHg")),
                provider.getDiastoleAverages(recording).toRow(I18n.$("Diastole"), I18n.$("mmHg")),
                provider.getMapAverages(recording).toRow(I18n.$("MAP"), I18n.$("mmHg")),
                provider.getHrAverages(recording).toRow(I18n.$("Heart rate"), I18n.$("bpm")),
                provider.getPulsePressureAverages(recording).toRow(I18n.$("Pulse pressure"), I18n.$("mmHg"))
        );

        return new AverageValuesPanel(new PeriodLabels(I18n.$("All"), I18n.$("Day"), I18n.$("Night")),
                                      I18n.$("Value"),
                                      I18n.$("Goal"),
                                      I18n.$("-"),
                                      rows);
    }
}
