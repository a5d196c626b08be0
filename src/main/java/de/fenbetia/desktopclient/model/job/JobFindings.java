package de.fenbetia.desktopclient.model.job;

import de.fenbetia.desktopclient.core.entity.permission.AccessControl;

import jakarta.persistence.Embeddable;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonPOJOBuilder;

@Embeddable
@JsonDeserialize(builder = JobFindings.JobFindingsBuilder.class)
public class JobFindings {
    @AccessControl
    private final String summary;

    public String getSummary() {
        return this.summary;
    }

    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof JobFindings)) return false;
        final JobFindings other = (JobFindings) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$summary = this.getSummary();
        final Object other$summary = other.getSummary();
        if (this$summary == null ? other$summary != null : !this$summary.equals(other$summary)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof JobFindings;
    }

    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $summary = this.getSummary();
        result = result * PRIME + ($summary == null ? 43 : $summary.hashCode());
        return result;
    }

    @lombok.Generated
    JobFindings(final String summary) {
        this.summary = summary;
    }

    @JsonPOJOBuilder(buildMethodName = "build", withPrefix = "")
    @lombok.Generated
    public static class JobFindingsBuilder {
        @lombok.Generated
        private String summary;

        @lombok.Generated
        JobFindingsBuilder() {
        }

        @lombok.Generated
        public JobFindings.JobFindingsBuilder summary(final String summary) {
            this.summary = summary;
            return this;
        }

        @lombok.Generated
        public JobFindings build() {
            return new JobFindings(this.summary);
        }

        @lombok.Generated
        public String toString() {
            return "JobFindings.JobFindingsBuilder(summary=" + this.summary + ")";
        }
    }

    @lombok.Generated
    public static JobFindings.JobFindingsBuilder builder() {
        return new JobFindings.JobFindingsBuilder();
    }

    @lombok.Generated
    public JobFindings.JobFindingsBuilder toBuilder() {
        return new JobFindings.JobFindingsBuilder().summary(this.summary);
    }
}
