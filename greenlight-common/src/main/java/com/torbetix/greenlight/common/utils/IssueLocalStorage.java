package com.torbetix.greenlight.common.utils;

import com.torbetix.greenlight.common.issues.BaseIssue;
import com.torbetix.greenlight.common.logging.GreenlightLogger;
import com.torbetix.greenlight.common.logging.ILogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonException;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonWriter;
import javax.json.JsonWriterFactory;
import javax.json.stream.JsonGenerator;

/**
 * This class will be responsible of keeping track of what flaws have been suppressed in the user's local
 * environment.
 */
public class IssueLocalStorage <IssueT extends BaseIssue>
{
    /**
     * This file sits directly in the project directory, and the write replaces it each time.
     */
    public static final String FLAW_STORAGE_FILENAME = "flaws.json";

    private final ILogger log;         // Utilities to log data and state

    // Array of the flaws that were ignored, this represent what was read from the JSON in the project directory
    public JsonArray suppressedFlaws;

    public IssueLocalStorage()
    {
        log = GreenlightLogger.getLog();
    }

    /**
     * This method will try to read the file located in the given project directory called flaws.json,
     * this file will have a list of ignored flaws, if they exist, these flaws will then be used later in the program
     * to know which ones to suppress.
     *
     * @param projectDir The root directory
     */
    public void readIgnoredFlaws(String projectDir)
    {
        // This local shadows the log field; both come from the same GreenlightLogger.getLog()
        // call.
        ILogger log = GreenlightLogger.getLog();

        if(projectDir == null)
        {
            log.error("Invalid project directory, can't read the ignored flaws");
            return;
        }

        // Read flaws.json and deserialize the ignored flaws
        try
        {
            File flawsFile = new File(projectDir, FLAW_STORAGE_FILENAME);
            // With no file, suppressedFlaws keeps whatever an earlier read left, so older
            // suppressions stay in force.
            if(!flawsFile.exists())
            {
                // No flaws have been ignored yet, so just return
                return;
            }
            // Malformed JSON throws a JsonException, which is logged like a read failure.
            InputStream inpStream = new FileInputStream(flawsFile);
            JsonReader jsonRdr = Json.createReader(inpStream);
            // Read the rootNode => IgnoredFlaws from the file
            JsonObject root;
            try
            {
                root = jsonRdr.readObject();
            }
            finally
            {
                // Close out resources
                jsonRdr.close();
                inpStream.close();
            }

            // Clearing first means a file without an IgnoredFlaws key leaves null, and every check
            // then reports not suppressed.
            if(this.suppressedFlaws != null)
            {
                this.suppressedFlaws = null;
            }

            // Pull out all of the IgnoredFlaws objects
            this.suppressedFlaws = root.getJsonArray("IgnoredFlaws");
        }
        catch (IOException | JsonException ioe)
        {
            // On failure suppressedFlaws may hold either the old array or null, depending on where
            // the read stopped.
            log.exception(ioe, "Exception while reading the information for the ignored flaws");
        }
    }

    /**
     * This will mark iterate through the issues that were read from the backend, it will read through the entire list,
     * it will see what flaws have been put to ignored, if they have been this tool will create the JSON for these
     * flaws
     *
     * @param projectDir The path to the projects base directory
     * @param issues The list of issues to be checked to see if they are set to ignored
     */
    public void writeIgnoredFlaws(String projectDir, List<IssueT> issues)
    {
        // Only suppressed issues are written, so the file is rebuilt from the current list and
        // drops entries for issues that are not in it.
        JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();

        // Create the array for the builder based on what is found from the issues
        for(IssueT issue : issues)
        {
            if(issue.isSuppressed())
            {
                // These key names and spellings must match what checkIssueIsSuppressed reads. A
                // null file or comment makes the builder throw NullPointerException.
                jsonArrayBuilder.add(Json.createObjectBuilder()
                        .add("filename", issue.getFile())
                        .add("comments", issue.getComment())
                        .add("cweid", issue.getCweId())
                        .add("flawhash", issue.getFlawMatch().getFlawHash())
                        .add("flawHashCount",issue.getFlawMatch().getFlawHashCount())
                        .add("flawHashOrdinal",issue.getFlawMatch().getFlawHashOrdinal())
                        .add("causehash", issue.getFlawMatch().getCauseHash())
                        .add("causeHashOrdinal", issue.getFlawMatch().getCauseHashOrdinal())
                        .add("prototypehash", issue.getFlawMatch().getPrototypeHash())
                        .add("procedurehash", issue.getFlawMatch().getProcedureHash()).build());
            }
        }

        // Build the array based on what has been defined
        JsonArray array = jsonArrayBuilder.build();

        // Add that array to the rootnode
        JsonObjectBuilder result = Json.createObjectBuilder();
        result.add("IgnoredFlaws",array);

        // Get back the rootnode
        JsonObject root = result.build();

        // Create the JSON file to be placed into the directory
        Map<String, Boolean> config = new HashMap<>();
        // Pretty printing keeps the file readable and easy to diff for users who keep it in the
        // project.
        config.put(JsonGenerator.PRETTY_PRINTING, true);
        final JsonWriterFactory jwf = Json.createWriterFactory(config);
        // Have json with writer to be put in the file
        StringWriter sw = new StringWriter();
        try (JsonWriter jsonWriter = jwf.createWriter(sw))
        {
            jsonWriter.writeObject(root);
        }

        // The JSON is built before this check, so a null directory still runs through the whole
        // issue list first.
        if(projectDir == null)
        {
            log.error("Invalid project directory, can't save the ignored flaws");
            return;
        }

        // Write the file to the project directory
        try
        {
            File file = new File(projectDir, FLAW_STORAGE_FILENAME);
            // The file is written as UTF-8 and fully overwritten. A failure partway through can
            // leave it truncated.
            try (Writer fileWriter = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))
            {
                fileWriter.write(sw.toString());
                fileWriter.flush();
            }
        }
        catch (Exception e)
        {
            log.exception(e, "Exception while trying to write the information for ignored flaws");
        }
    }

    /**
     * This method will check to see whether or not the flaw is supposed to be suppressed. It will check to see if the
     * list has the information and then see if the flaw matches any given flaw, if it does then the flaw will be
     * set as ignored based on the flaws.json file.
     *
     * @param issue The issue that is being checked, if it should be ignored or not
     * @return Whether this flaw has was previously ignored or not (true ignore this flaw, false don't ignore it)
     */
    public boolean checkIssueIsSuppressed(IssueT issue)
    {
        // If there weren't any flaws that were suppressed then we don't need to do the check (we don't have any flaws
        // to perform the check on).
        if(this.suppressedFlaws == null)
        {
            // Null means nothing was read, or the file had no IgnoredFlaws array.
            return false;
        }

        // Go through the list that has been created if they have ignored flaws then get the array that stores them
        // and we'll see if any of the new ones match it
        for(JsonObject ignoredFlaw : this.suppressedFlaws.getValuesAs(JsonObject.class))
        {
            // A missing filename or cweid throws here instead of returning false, unlike the hash
            // fields below.
            String filename = ignoredFlaw.getString("filename");
            int cweId = ignoredFlaw.getInt("cweid");
            JsonNumber flawHashNum = ignoredFlaw.getJsonNumber("flawhash");
            if(flawHashNum == null)
            {
                // An entry missing any hash field matches nothing; later entries are still checked.
                continue;
            }
            long flawHash = flawHashNum.longValue();

            JsonNumber flawHashCountNum = ignoredFlaw.getJsonNumber("flawHashCount");
            if(flawHashCountNum == null)
            {
                continue;
            }
            long flawHashCount = flawHashCountNum.longValue();

            JsonNumber flawHashOrdinalNum = ignoredFlaw.getJsonNumber("flawHashOrdinal");
            if(flawHashOrdinalNum == null)
            {
                continue;
            }
            long flawHashOrdinal = flawHashOrdinalNum.longValue();

            JsonNumber causeHashNum = ignoredFlaw.getJsonNumber("causehash");
            if(causeHashNum == null)
            {
                continue;
            }
            long causeHash = causeHashNum.longValue();

            JsonNumber causeHashOrdinalNum = ignoredFlaw.getJsonNumber("causeHashOrdinal");
            if(causeHashOrdinalNum == null)
            {
                continue;
            }
            long causeHashOrdinal = causeHashOrdinalNum.longValue();

            JsonNumber prototypeNum = ignoredFlaw.getJsonNumber("prototypehash");
            if(prototypeNum == null)
            {
                continue;
            }
            long prototypeHash = prototypeNum.longValue();

            JsonNumber procedureNum = ignoredFlaw.getJsonNumber("procedurehash");
            if(procedureNum == null)
            {
                continue;
            }
            long procedureHash = procedureNum.longValue();

            // All eight hash and count values, the CWE id and the file name must match exactly;
            // one differing field means the flaw is not suppressed.
            if(issue.getCweId() == cweId && issue.getFlawMatch().getFlawHash() == flawHash &&
               issue.getFlawMatch().getCauseHash() == causeHash && issue.getFlawMatch().getCauseHashOrdinal() == causeHashOrdinal
               && issue.getFlawMatch().getPrototypeHash() == prototypeHash && issue.getFlawMatch().getProcedureHash() == procedureHash
               && issue.getFlawMatch().getFlawHashCount() == flawHashCount && issue.getFlawMatch().getFlawHashOrdinal() == flawHashOrdinal
               && issue.getFile().equals(filename))
            {
                // We found one of the flaws that was ignored so we return true and we know we
                // need to ignore it
                return true;
            }
        }

        // We didn't find a match
        return false;
    }
}
