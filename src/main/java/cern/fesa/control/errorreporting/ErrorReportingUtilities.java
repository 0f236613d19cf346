package cern.fesa.control.errorreporting;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP and JSON helpers of the automatic error reporting, and the result of a report.
 */
public class ErrorReportingUtilities {

    /** A backslash that does not start one of the escapes \n, \r, \t */
    private static final Pattern LONE_BACKSLASH = Pattern.compile("\\\\(?![nrt])");

    /**
     * The result of a report: whether the issue tracker took it, and what it said.
     */
    public static class ReportResult {

        private final boolean submitted;
        private final String message;

        public ReportResult(final boolean submitted, final String message) {
            this.submitted = submitted;
            this.message = message;
        }

        public boolean isSubmitted() {
            return submitted;
        }

        public String getMessage() {
            return message;
        }
    }

    private ErrorReportingUtilities() {
    }

    /**
     * Returns a text as a JSON string, in quotes. The escapes \n, \r and \t that the text already holds are kept.
     */
    public static String toJsonString(final String text) {
        String escaped = LONE_BACKSLASH.matcher(text).replaceAll("\\\\\\\\").replace("\"", "\\\"");
        StringBuilder json = new StringBuilder("\"");
        for (char c : escaped.toCharArray()) {
            if (c == '\n') {
                json.append("\\n");
            } else if (c == '\r') {
                json.append("\\r");
            } else if (c == '\t') {
                json.append("\\t");
            } else if (c < ' ') {
                json.append(String.format("\\u%04x", (int) c));
            } else {
                json.append(c);
            }
        }
        return json.append('"').toString();
    }

    /**
     * Returns the value of a string member of a JSON object, or null if it has none.
     */
    public static String getJsonString(final String json, final String member) {
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(member) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Posts a JSON document to a URL and returns the answer.
     * 
     * @throws IOException
     *             if the server cannot be reached or answers with an error.
     */
    public static String postJson(final String url, final String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            InputStream in = code < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
            String answer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " from " + url + ": " + answer);
            }
            return answer;
        } finally {
            connection.disconnect();
        }
    }
}
