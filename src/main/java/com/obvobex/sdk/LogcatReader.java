/*
 * Scans the error-level entries of the logcat main buffer for known failures. readLogcat runs a
 * one-shot logcat dump and parses each line into a LogLine. It forwards error lines whose tag
 * starts with InBlue or TEE to MIBRemoteLogService, and tests each raw line against errorRules. A
 * matching line becomes a CategorizedException, kept only while recording and only if dated at or
 * after startDate, and findError looks these up by category. LogLine.parse and createError reach
 * the pattern through the static instance, so createInstance must run first.
 */
package com.obvobex.sdk;

import android.annotation.SuppressLint;
import android.util.Log;

import com.obvobex.sdk.MIBError.Name;
import com.obvobex.sdk.MIBLog.Level;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogcatReader {

    /**
     * Set once by createInstance. While it is unset, LogLine.parse catches the failure and returns
     * null, but createError throws.
     */
    public static LogcatReader instance;

    public Date startDate;

    /**
     * Order matters, because findErrorRule returns the first rule whose pattern is found in the
     * line.
     */
    public final ArrayList<ErrorRule> errorRules = new ArrayList<>();

    // Groups: 1 = date, 2 = level letter, 3 = tag, 4 = message
    public final Pattern logLinePattern = Pattern.compile("^ *(\\d\\d-\\d\\d +\\d\\d:\\d\\d:\\d\\d[.]\\d+) +\\d+ +\\d+ +([A-Z]) +([^:]+) *: *(.+)$");

    // Tags whose error lines are forwarded to the remote log
    public final Pattern remoteTagPattern = Pattern.compile("^(InBlue|TEE).*");

    public boolean recording;

    /**
     * Null until the first startRecording, which replaces it with an empty list each time it
     * starts.
     */
    public ArrayList<CategorizedException> errors;

    public static Pattern getLogLinePattern(LogcatReader reader) {
        return reader.logLinePattern;
    }

    public static LogcatReader getCurrentInstance() {
        return instance;
    }

    private void initErrorRules() {
        MIBLog.d("MIBLogcatReader");
        // This line goes through the static instance, so createInstance() assigns it before calling
        // this method; here it is the same object as this.
        instance.errorRules.add(new ErrorRule(Name.TA_PROVIDE_MONITORING_CONNECTION_ERROR, Name.INBLUE_NETWORK_CNX_ERROR, "InBlue.Service", "provideMonitoringData[(][)] error: Failed to connect to"));
        // Matching tests only the message pattern, anywhere in the whole raw line; the tag given
        // to each rule appears only in toString.
        errorRules.add(new ErrorRule(Name.TA_SUBSCRIBE_AVAILABLE_TIMEOUT, Name.INBLUE_NETWORK_CNX_ERROR, "InBlue.Credentials", "subscribeToTaOperationAvailable error: timeout"));
        errorRules.add(new ErrorRule(Name.TA_SUBSCRIBE_AVAILABLE_CONNECTION_ERROR, Name.INBLUE_NETWORK_CNX_ERROR, "InBlue.Credentials", "subscribeToTaOperationAvailable error: Failed to connect to"));
        errorRules.add(new ErrorRule(Name.TA_ACK_DEPLOYMENT_CONNECTION_ERROR, Name.INBLUE_NETWORK_CNX_ERROR, "InBlue.Credentials", "acknowledgeTaDeployment: onError[(][)]Failed to connect to"));
        errorRules.add(new ErrorRule(Name.TA_INSTALLATION_5001_ERROR, Name.INBLUE_NETWORK_CNX_ERROR, "InBlue.TeeManager", "Error during TA installation: 5001"));
        errorRules.add(new ErrorRule(Name.TA_INSTALLATION_5003_ERROR, Name.INBLUE_NETWORK_CNX_ERROR, "InBlue.TeeManager", "Error during TA installation: 5003"));
        // Using one Name as both name and category lets findError(DEBUGGER_DETECTED) return this
        // error.
        Name debuggerDetected = Name.DEBUGGER_DETECTED;
        errorRules.add(new ErrorRule(debuggerDetected, debuggerDetected, "InBlue.Service", "Please remove the debugger"));
        Name wrongAppSignature = Name.WRONG_APP_SIGNATURE;
        errorRules.add(new ErrorRule(wrongAppSignature, wrongAppSignature, "TEE.APP", "Wrong app signature"));
        errorRules.add(new ErrorRule(Name.TA_GTO_PROVIDER_NETWORK_ERROR, Name.INBLUE_NETWORK_CNX_ERROR, "InBlue.InstallationManager", "error: Failed to connect"));
        errorRules.add(new ErrorRule(Name.TA_GTO_PROVIDER_ERROR_7, Name.TA_CORRUPTED, "user\u00a0init\u00a0failed", "numero7"));
        // The trailing " *$" requires that only spaces follow "platform request:" up to the end of
        // the line, so a line with more text after it does not match.
        errorRules.add(new ErrorRule(Name.TA_GTO_PROVIDER_ERROR_NO_HOSTNAME, Name.TA_CORRUPTED, "InBlue.InstallationManager", "provideGtoData[(][)] error: Error with platform request: *$"));
        errorRules.add(new ErrorRule(Name.TA_INSTALLATION_5004_ERROR, Name.INBLUE_SERVER_ERROR, "InBlue.TeeManager", "Error during TA installation: 5004"));
        errorRules.add(new ErrorRule(Name.TA_INSTALLATION_5006_ERROR, Name.TA_CORRUPTED, "InBlue.TeeManager", "Error during TA installation: 5006"));
    }

    public static synchronized LogcatReader createInstance() {
        if (instance == null) {
            instance = new LogcatReader();
            // synchronized keeps two concurrent callers from each building an instance with its
            // own rules; later calls return the existing instance.
            getCurrentInstance().initErrorRules();
        }
        return instance;
    }

    // Logcat filter spec: all tags, error level and above
    private String getLogcatFilter() {
        MIBLog.d("MIBLogcatReader");
        return "*:E";
    }

    public boolean startRecording() {
        MIBLog.d("MIBLogcatReader");
        MIBLog.info("MIBLogcatReader", "Start recording log cat");
        // A second start while recording returns false and keeps the current startDate and errors.
        if (this.recording) {
            MIBLog.info("MIBLogcatReader", "Start record already running => ignore");
            return false;
        }
        this.startDate = MIBManager.getInstance().getCurrentDate();
        StringBuilder sb = new StringBuilder();
        sb.append("Dtart date: ");
        sb.append(this.startDate);
        Log.d("MIBLogcatReader", sb.toString());
        // Starting again after a stop discards the errors collected earlier.
        this.errors = new ArrayList<>();
        this.recording = true;
        return true;
    }

    /**
     * The error list is left in place, so findError still returns what was collected.
     */
    public void stopRecording() {
        MIBLog.d("MIBLogcatReader");
        MIBLog.info("MIBLogcatReader", "Stop recording log cat");
        this.recording = false;
        this.startDate = null;
    }

    /**
     * Ignored when not recording. An error is kept only when its date is equal to or later than
     * startDate; earlier dates are dropped.
     */
    private void addError(CategorizedException error) {
        MIBLog.d("MIBLogcatReader");
        // The recording check comes first because stopRecording sets startDate to null, and the
        // comparison below dereferences it.
        if (!this.recording) {
            return;
        }
        if (this.startDate.compareTo(error.getDate()) <= 0) {
            MIBLog.info("MIBLogcatReader", "Date is ok, add it to error list");
            this.errors.add(error);
            return;
        }
        MIBLog.info("MIBLogcatReader", "Date not ok, don't add it to error list");
    }

    private ErrorRule findErrorRule(String str) {
        MIBLog.d("MIBLogcatReader");
        Iterator<ErrorRule> it = this.errorRules.iterator();
        while (it.hasNext()) {
            ErrorRule rule = it.next();
            // find() accepts a match anywhere in the line, so the logcat header before the message
            // does not prevent a match.
            if (rule.getMessagePattern().matcher(str).find()) {
                return rule;
            }
        }
        return null;
    }

    public static Date parseLogDate(String str, Matcher matcher) {
        try {
            // Parses group 1 of the matcher, not str, which appears only in the failure message.
            // getYear and setYear both count years from 1900, so the copy sets the current
            // calendar year.
            Date stringAsDate = MIBHelpers.stringAsDate(matcher.group(1), "MM-dd HH:mm:ss.S");
            // Logcat lines carry no year, use the current one
            stringAsDate.setYear(new Date().getYear());
            return stringAsDate;
        } catch (ParseException e) {
            MIBLog.logException("MIBLogcatReader", String.format("cannot parse date '%s'", new Object[]{str}), e);
            return null;
        }
    }

    public static CategorizedException createError(ErrorRule rule, String str) {
        MIBLog.d("MIBLogcatReader");
        Matcher matcher = instance.logLinePattern.matcher(str);
        // A line can match a rule yet fail the full line pattern, for example when it is not in
        // the expected logcat layout; it then yields no error.
        if (!matcher.matches()) {
            MIBLog.warning("MIBLogcatReader", "log line doesn't match");
            return null;
        }
        Date date = parseLogDate(matcher.group(1), matcher);
        String group = matcher.group(3);
        // The exception's message is group 3, the tag, not the log text in group 4. The date may
        // be null if parsing failed.
        return new CategorizedException(rule.getCategory(), rule.getErrorName(), group, date);
    }

    /**
     * Returns the first collected error whose category is the same as name, or null if
     * startRecording was never called.
     */
    public CategorizedException findError(Name name) {
        MIBLog.d("MIBLogcatReader");
        if (this.errors == null) {
            return null;
        }
        Iterator<CategorizedException> it = this.errors.iterator();
        while (it.hasNext()) {
            CategorizedException error = it.next();
            if (error.getCategory() == name) {
                return error;
            }
        }
        return null;
    }

    @SuppressLint({"StaticFieldLeak"})
    public void readLogcat() {
        String command;
        MIBLog.d("MIBLogcatReader");
        MIBLog.info("MIBLogcatReader", "Start logcat parsing");
        String filter = getLogcatFilter();
        String baseCommand = "logcat -d -b main ";
        // The filter here is always "*:E", so the command becomes "logcat -d -b main  -s *:E". The
        // doubled space is harmless because Runtime.exec(String) splits on whitespace.
        if (filter != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(baseCommand);
            sb.append(" -s ");
            sb.append(filter);
            command = sb.toString();
        } else {
            command = baseCommand;
        }
        StringBuilder sb2 = new StringBuilder();
        sb2.append("logcat command: ");
        sb2.append(command);
        MIBLog.info("MIBLogcatReader", sb2.toString());
        BufferedReader bufferedReader = null;
        Process process = null;
        try {
            // -d makes logcat dump the buffer and exit, so readLine reaches null and the loop
            // ends.
            process = Runtime.getRuntime().exec(command);
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                }
                StringBuilder sb3 = new StringBuilder();
                sb3.append("line: ");
                sb3.append(readLine);
                Log.d("MIBLogcatReader", sb3.toString());
                LogLine logLine = LogLine.parse(readLine);
                // parse returns null for lines that do not fit the pattern, such as logcat section
                // headers; rule matching below still runs on those lines.
                if (logLine != null) {
                    MIBLog.info("MIBLogcatReader", String.format("date: %s, level: %s, tag: %s, text: %s", logLine.date.toString(), logLine.level, logLine.tag, logLine.message));
                    // matches() with the trailing ".*" makes this a prefix test: tag "TEE.APP" is
                    // forwarded, while "MyTag" is not.
                    if (logLine.level == MIBLog.Level.ERROR && this.remoteTagPattern.matcher(logLine.tag).matches()) {
                        MIBLog.info("MIBLogcatReader", "Line added to Remote Log");
                        MIBRemoteLogService.addLog(MIBManager.getInstance().getContext(), logLine.level, logLine.tag, logLine.message, null);
                    }
                }
                ErrorRule rule = findErrorRule(readLine);
                if (rule != null) {
                    StringBuilder sb4 = new StringBuilder();
                    sb4.append("errorType: ");
                    sb4.append(rule.toString());
                    MIBLog.info("MIBLogcatReader", sb4.toString());
                    CategorizedException error = createError(rule, readLine);
                    if (error != null) {
                        StringBuilder sb5 = new StringBuilder();
                        sb5.append("error: ");
                        sb5.append(error.toString());
                        MIBLog.info("MIBLogcatReader", sb5.toString());
                        addError(error);
                    }
                }
            }
        } catch (Exception e) {
            MIBLog.logException("MIBLogcatReader", "Fail to start logcat reader", e);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e2) {
                    MIBLog.logException("MIBLogcatReader", "Fail to close bufferedReader", e2);
                }
            }
            if (process != null) {
                process.destroy();
            }
        }
    }

    public static Date readLogDate(String str, Matcher matcher) {
        return parseLogDate(str, matcher);
    }

    public static class ErrorRule {

        public Name name;

        public Name category;

        public String tag;

        public Pattern messagePattern;

        /**
         * If the regex fails to compile, the error is logged and messagePattern stays null.
         */
        public ErrorRule(Name name, Name category, String tag, String regex) {
            this.name = name;
            this.category = category;
            this.tag = tag;
            try {
                this.messagePattern = Pattern.compile(regex);
            } catch (Exception e) {
                MIBLog.logException("MIBLogcatReader", "Failed to compile regex: '" + regex + "'", e);
            }
        }

        public Name getCategory() {
            return this.category;
        }

        public Name getErrorName() {
            return this.name;
        }

        public Pattern getMessagePattern() {
            return this.messagePattern;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("{ name = ");
            sb.append(this.name.name());
            sb.append(", category = ");
            sb.append(this.category.name());
            sb.append(", tag = ");
            sb.append(this.tag);
            sb.append(" }");
            return sb.toString();
        }
    }

    public static class LogLine {

        public String tag;

        public String message;

        public Level level;

        public Date date;

        /**
         * Returns a filled LogLine only when the whole line matches. A mismatch, or an unset
         * static instance, is logged as a warning and gives null.
         */
        public static LogLine parse(String str) {
            LogLine logLine = new LogLine();
            try {
                Matcher matcher = LogcatReader.getLogLinePattern(LogcatReader.getCurrentInstance()).matcher(str);
                if (matcher.matches()) {
                    logLine.date = LogcatReader.readLogDate(matcher.group(1), matcher);
                    logLine.level = MIBLog.levelOf(matcher.group(2));
                    logLine.tag = matcher.group(3);
                    logLine.message = matcher.group(4);
                    return logLine;
                }
                throw new Exception("Log line doesn't match: '" + str + "'");
            } catch (Exception e) {
                MIBLog.warning("MIBLogcatReader", e.getMessage());
                return null;
            }
        }
    }
}
