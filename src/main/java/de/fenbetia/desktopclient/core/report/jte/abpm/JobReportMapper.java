/*
 * Declares how a Job becomes a JobReport. JobReportMapperImpl implements it: toReport copies the
 * Job properties and fills view through toView, and toView asks one panel mapper per report
 * section for its part.
 */
package de.fenbetia.desktopclient.core.report.jte.abpm;

import de.fenbetia.desktopclient.core.report.ReportMapper;
import de.fenbetia.desktopclient.core.report.jte.components.averagevalues.AverageValuesPanelMapper;
import de.fenbetia.desktopclient.core.report.jte.components.classification.ClassificationPanelMapper;
import de.fenbetia.desktopclient.core.report.jte.components.dipping.DippingPanelMapper;
import de.fenbetia.desktopclient.core.report.jte.components.measurement.MeasurementPanelMapper;
import de.fenbetia.desktopclient.core.report.jte.components.measurementtable.MeasurementTableMapper;
import de.fenbetia.desktopclient.core.report.jte.components.patientrecordinginfo.PatientRecordingInfoPanelMapper;
import de.fenbetia.desktopclient.core.report.jte.components.profile.ProfilePanelMapper;
import de.fenbetia.desktopclient.core.report.jte.components.summary.SummaryPanelMapper;
import de.fenbetia.desktopclient.model.job.Job;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

/**
 * These panel mappers are the ones the implementation delegates to for the view's components.
 */
@Mapper(uses = {PatientRecordingInfoPanelMapper.class,
                ClassificationPanelMapper.class,
                ProfilePanelMapper.class,
                MeasurementPanelMapper.class,
                DippingPanelMapper.class,
                AverageValuesPanelMapper.class,
                MeasurementTableMapper.class,
                SummaryPanelMapper.class
})
public interface JobReportMapper extends ReportMapper<Job, JobReport> {

    // Each source "." hands the whole Job to the panel mapper rather than a single property;
    // qualifiedByName picks the mapper method bearing that name.
    @Mappings({
            @Mapping(source = ".", target = "patientRecordingInfoPanel"),
            @Mapping(source = ".", target = "classificationPanel"),
            @Mapping(source = ".", target = "profile"),
            @Mapping(source = ".", target = "measurementPanel", qualifiedByName = "measurementPanel"),
            @Mapping(source = ".", target = "dippingPanel", qualifiedByName = "dippingPanel"),
            @Mapping(source = ".", target = "averageValuesPanel", qualifiedByName = "averageValuesPanel"),
            @Mapping(source = ".", target = "measurementTable"),
            @Mapping(source = ".", target = "summaryPanel", qualifiedByName = "summaryPanel")
    })
    JobReportView toView(Job job);

    // The whole Job feeds view, so toView runs for it; the other JobReport properties are matched
    // to Job properties by name.
    @Override
    @Mapping(source = ".", target = "view")
    JobReport toReport(Job job);
}
