/*
 * Renders a job's report without a GUI. run points the job repository at the given deposit box,
 * loads the job by id and switches the application language. It then asks the report service for a
 * 24-hour ABPM report and writes its bytes to the output path. parseFormat and resolveLanguageTag
 * turn raw option text into the format and language tag that Params carries.
 */
package de.fenbetia.desktopclient.ui.cli;

import de.fenbetia.desktopclient.core.report.ReportDocument;
import de.fenbetia.desktopclient.core.report.ReportService;
import de.fenbetia.desktopclient.core.util.I18n;
import de.fenbetia.desktopclient.job.JobRepository;
import de.fenbetia.desktopclient.model.job.Job;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

/**
 * Loads a job from a Job DepositBox, renders the report and writes it to disk, without any GUI.
 */
public class CreateReportCommand{
	private final JobRepository jobRepository;
	private final ReportService reportService;

	public CreateReportCommand(JobRepository jobRepository, ReportService reportService){
		this.jobRepository = jobRepository;
		this.reportService = reportService;
	}

	/**
	 * @param depositBox root directory of the Job DepositBox
	 * @param jobId      id of the job inside the depositBox (directory name)
	 * @param output     path of the PDF file that is created
	 * @param language   BCP-47 language tag, e.g. {@code de-DE}; falls back to {@link I18n#FALLBACK_LOCALE}
	 * @param format     report output format (PDF or PDF_A)
	 */
	public record Params(Path depositBox, String jobId, Path output, String language, ReportService.ReportFormat format){}

	public void run(Params params) throws Exception{
		jobRepository.init("", params.depositBox());
		// A missing id fails with IllegalArgumentException naming both the job and the deposit
		// box.
		Job job = jobRepository.read(params.jobId()).orElseThrow(
				() -> new IllegalArgumentException("Job '" + params.jobId() + "' not found in depositbox " + params.depositBox()));

		// The language is switched globally before create, so the rendered report text uses it.
		I18n.switchLanguage(resolveLanguageTag(params.language()));

		ReportDocument report = reportService.create(ReportService.ReportType.Report24ABPM, List.of(job), params.format(), false);

		// Made absolute so that a bare file name still has a parent; missing parent directories
		// are created, and Files.write overwrites an existing file.
		Path output = params.output().toAbsolutePath();
		if(output.getParent() != null){
			Files.createDirectories(output.getParent());
		}
		Files.write(output, report.getContent());
	}

	/**
	 * Null or blank means PDF_A. Otherwise case and surrounding spaces are ignored, so " pdf "
	 * gives PDF, and an unknown name makes valueOf throw IllegalArgumentException.
	 */
	public static ReportService.ReportFormat parseFormat(String value){
		if(value == null || value.isBlank()) return ReportService.ReportFormat.PDF_A;
		return ReportService.ReportFormat.valueOf(value.trim().toUpperCase(Locale.ROOT));
	}

	/**
	 * Underscores become hyphens, then an exact match is tried, then the first available locale
	 * with the same language. For example, "de_AT" becomes de-AT and maps to an available de
	 * locale. A tag that yields no language, or that finds no match, gives the fallback.
	 */
	static String resolveLanguageTag(String requested){
		if(requested == null || requested.isBlank()){
			return I18n.FALLBACK_LOCALE.toLanguageTag();
		}
		Locale wanted = Locale.forLanguageTag(requested.replace('_', '-'));
		for(Locale available : I18n.availableLanguages){
			if(available.equals(wanted)) return available.toLanguageTag();
		}
		for(Locale available : I18n.availableLanguages){
			if(!wanted.getLanguage().isEmpty() && available.getLanguage().equals(wanted.getLanguage())){
				return available.toLanguageTag();
			}
		}
		return I18n.FALLBACK_LOCALE.toLanguageTag();
	}
}
