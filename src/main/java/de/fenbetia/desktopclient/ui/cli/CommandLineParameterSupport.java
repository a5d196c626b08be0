/*
 * Parses the program's command-line arguments with Apache Commons CLI and exposes the result
 * through query methods. parseArguments must run first: it builds the option set, stores the
 * parsed CommandLine in cmd and fills the system property map. Every getter and has/is check
 * reads those fields, so calling them earlier fails on null; printHelp then prints nothing.
 * Parsing also enforces two rules of its own, the NAME=VALUE shape of -D values and the
 * companions --create-report needs, and aborts with an exception when either is broken.
 */
package de.fenbetia.desktopclient.ui.cli;

import de.fenbetia.desktopclient.ui.application.effect.startup.StartUpManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.help.HelpFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

public class CommandLineParameterSupport{
	private static final Logger LOGGER = LoggerFactory.getLogger(CommandLineParameterSupport.class);

	/**
	 * Message of the startup exception thrown when a -D value does not split into exactly
	 * PROPERTY_PAIR_ITEM_COUNT parts around '='.
	 */
	public static final String PROPERTY_FORMAT_MUST_BE_NAME_VALUE = "property format must be NAME=VALUE";
	public static final int PROPERTY_PAIR_ITEM_COUNT = 2;
	/**
	 * Program name shown at the start of the generated help usage line.
	 */
	public static final String FLOW = "Flow";
	private CommandLine cmd;
	private Option help;
	private Option cleanup;
	private Option removeData;
	private Option loglevel;
	private Options options;
	private Option property;
	private Option createReport;
	private Option jobDepositbox;
	private Option jobId;
	private Option output;
	private Option language;
	private Option format;
	/**
	 * Filled only by parseArguments from the -D values in argument order, so a NAME given twice
	 * keeps the value given last.
	 */
	private final Map<String, String> systemProperties = new HashMap<>();

	/**
	 * Logs every raw argument, then builds and parses the options. A ParseException from the
	 * parser, or a MissingOptionException for an incomplete --create-report, propagates to the
	 * caller.
	 */
	public void parseArguments(String[] args) throws ParseException{
		for(String argument : args){
			LOGGER.info("Command Line Argument: {}", argument);
		}
		options = new Options();
		help = Option.builder().longOpt("help").desc("Prints possible options").get();
		cleanup = Option.builder().longOpt("cleanup").desc("Cleanup of application data. Add \"--remove-data\" " +
				"to remove job data as well").get();
		removeData = Option.builder().longOpt("remove-data").desc("Cleanup of job data. If \"--cleanup\" is also " +
				"present, otherwise \"--remove-data\" is ignored").get();
		property = Option.builder().option("D").longOpt("property").hasArg().argName("NAME=VALUE").desc("Sets Java " +
				"system property NAME to value VALUE").get();
		loglevel = Option.builder().longOpt("loglevel").hasArg().type(Level.class).argName("Loglevel").desc("Sets the " +
				"log level to one of OFF, ERROR, WARN, INFO, DEBUG, TRACE, ALL").get();
		Option console = Option.builder().option("console").desc("Activates console output. Otherwise all output is " +
				"logged to log file").get();
		createReport = Option.builder().longOpt("create-report").desc("Render the report for a job in a depositbox " +
				"and write it to --output. Requires --job-depositbox, --job-id, --output.").get();
		jobDepositbox = Option.builder().longOpt("job-depositbox").hasArg().argName("PATH").desc("Path to the Job " +
				"DepositBox root directory").get();
		jobId = Option.builder().longOpt("job-id").hasArg().argName("UUID").desc("Id of the job (the object " +
				"directory name inside the depositbox)").get();
		output = Option.builder().longOpt("output").hasArg().argName("FILE").desc("Output PDF file path").get();
		language = Option.builder().longOpt("language").hasArg().argName("TAG").desc("Report language as a BCP-47 " +
				"tag, e.g. de-DE or en-US").get();
		format = Option.builder().longOpt("format").hasArg().argName("PDF|PDF_A").desc("Report output format (default " +
				"PDF_A)").get();

		options.addOption(help);
		options.addOption(cleanup);
		options.addOption(removeData);
		options.addOption(property);
		options.addOption(loglevel);
		options.addOption(console);
		options.addOption(createReport);
		options.addOption(jobDepositbox);
		options.addOption(jobId);
		options.addOption(output);
		options.addOption(language);
		options.addOption(format);

		DefaultParser parser = new DefaultParser();
		// DefaultParser throws ParseException for an unknown option or for an option that lacks
		// its required argument.
		cmd = parser.parse(options, args);

		if(hasSystemPropertyOptions()){
			String[] optionValues = cmd.getOptionValues(property);
			// All values are checked before any is stored, so one bad value leaves the map empty.
			// split drops trailing empty strings, so "A=" yields one part and "A=b=c" yields
			// three; both are rejected, and only "A=b" passes, as name A with value b.
			boolean anyMalformedProperty = Arrays.stream(optionValues).map(value -> value.split("=")).anyMatch(value -> value.length != PROPERTY_PAIR_ITEM_COUNT);
			if(anyMalformedProperty){
				LOGGER.error("Command line args check failed. Malformed properties present. ");
				throw new StartUpManager.FatalApplicationException(PROPERTY_FORMAT_MUST_BE_NAME_VALUE);
			}
			Arrays.stream(optionValues).map(value -> value.split("=")).forEach(prop -> systemProperties.put(prop[0], prop[1]));
		}

		// Collects every missing companion option so that one error names them all; with only
		// --output given, the message lists "--job-depositbox, --job-id".
		if(cmd.hasOption(createReport)){
			List<String> missing = new ArrayList<>();
			if(cmd.getOptionValue(jobDepositbox) == null) missing.add("--job-depositbox");
			if(cmd.getOptionValue(jobId) == null) missing.add("--job-id");
			if(cmd.getOptionValue(output) == null) missing.add("--output");
			if(!missing.isEmpty()){
				throw new MissingOptionException("Missing required option(s) for --create-report: " + String.join(", ", missing));
			}
		}
	}

	public Map<String, String> getSystemProperties(){
		return systemProperties;
	}

	public boolean hasSystemPropertyOptions(){
		return cmd.hasOption(property);
	}

	public boolean hasLogLevelOption(){
		return cmd.hasOption(loglevel);
	}

	/**
	 * Returns the text after --loglevel exactly as given, or null when the option is absent; it is
	 * not converted to Level here.
	 */
	public String getLogLevel(){
		return cmd.getOptionValue(loglevel);
	}

	public boolean isPrintHelp(){
		return cmd.hasOption(help);
	}

	/**
	 * Prints usage for every registered option under the name FLOW, with the usage line generated
	 * from the options; an IOException while printing is logged rather than thrown.
	 */
	public void printHelp(){
		// Before parsing there are no options to show, as when the logging configuration fails.
		if(options == null) return;
		HelpFormatter helpFormatter = HelpFormatter.builder().get();
		try{
			helpFormatter.printHelp(FLOW, "", options, "", true);
		} catch(IOException e){
			LOGGER.error("Failed to print help", e);
		}
	}

	public boolean isCleanUpOption(){
		return cmd.hasOption(cleanup);
	}

	/**
	 * Reports only whether --remove-data is present; whether --cleanup is also present is left to
	 * the caller.
	 */
	public boolean hasRemoveAllData(){
		return cmd.hasOption(removeData);
	}

	public boolean isCreateReportOption(){
		return cmd.hasOption(createReport);
	}

	public String getJobDepositbox(){
		return cmd.getOptionValue(jobDepositbox);
	}

	public String getJobId(){
		return cmd.getOptionValue(jobId);
	}

	public String getOutput(){
		return cmd.getOptionValue(output);
	}

	public String getLanguage(){
		return cmd.getOptionValue(language);
	}

	public String getFormat(){
		return cmd.getOptionValue(format);
	}

	public static class CommandLineCleanupFailedException extends Exception{
		public CommandLineCleanupFailedException(Exception e){
			super(e);
		}
	}
}
