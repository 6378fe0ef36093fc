/*
 * Runs named stored processes on a remote execution service and hands their output to listener
 * callbacks, wrapping service failures in StoredProcessException. The static entry points resolve
 * a name to metadata, turn that into a service object, wrap it in an instance together with a
 * session context, and call execute. That method sets parameters, optionally feeds XML data
 * sources into output streams, waits for completion, checks the return and condition codes, then
 * passes the _webout stream and packaged results to the listener. Each instance owns one service
 * object and one execution, which cleanup destroys after the run unless autoCleanup is turned off.
 * Static helpers read result streams into bytes or text, picking a character set from the stream
 * header, a byte order mark or an XML prolog.
 */
package com.ralnoro.solutions.casemgmt.stp;

import com.ralnoro.io.InputStreamHeaderInterface;
import com.ralnoro.services.InitializationException;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.InformationServiceInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.publish.BinaryFileEntryInterface;
import com.ralnoro.services.publish.DatasetEntryInterface;
import com.ralnoro.services.publish.EntryInterface;
import com.ralnoro.services.publish.ResultPackageInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.storedprocess.Execution2Interface;
import com.ralnoro.services.storedprocess.ExecutionException;
import com.ralnoro.services.storedprocess.StoredProcess2Interface;
import com.ralnoro.services.storedprocess.metadata.StoredProcessFilter;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.webapp.ServicesFacade;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.casemgmt.util.SecurityUtil;
import com.ralnoro.visuals.image.decoder.BufferedInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class StoredProcess
{
    private static final Logger LOGGER = Logger.getLogger(StoredProcess.class);

    /**
     * Name of the output stream read back after a run and handed to the listener's
     * handleWeboutStream.
     */
    public static final String _WEBOUT = "_webout";
    /**
     * Default value put into the _ENCODING parameter, and the fallback charset when no encoding
     * can be read or detected.
     */
    public static final String ENCODING_UTF8 = "UTF-8";
    
    /**
     * Plain UTF-16 is the one the text reader switches to when a stream declared as UTF-16BE or
     * UTF-16LE starts with a byte order mark.
     */
    public static final String ENCODING_UTF16 = "UTF-16";
    public static final String ENCODING_UTF16BE = "UTF-16BE";
    public static final String ENCODING_UTF16LE = "UTF-16LE";
    public static final String ENCODING_UTF32BE = "UTF-32BE";
    public static final String ENCODING_UTF32LE = "UTF-32LE";

    /**
     * Session locked for the length of a run when autoLockSession is true; it may be null, in
     * which case no lock or timeout change is made.
     */
    private final SessionContextInterface sessionContext;

    /* Instance Data */
    private StoredProcess2Interface storedProcess;

    /**
     * When true, execute locks the session and disables its timeout until the run ends.
     */
    private boolean autoLockSession = true;

    /**
     * When true, execute calls cleanup in its finally block, so afterwards getExecution and
     * getStoredProcess return null and getConditionCode falls back to -1; turn it off to query the
     * execution after execute returns, then call cleanup yourself.
     */
    private boolean autoCleanup = true;

    /**
     * Set by execute and cleared by cleanup; listener callbacks run while it is still live.
     */
    private Execution2Interface execution;

    /**
     * Holds -1 until waitForCompletion returns; since hasFailureReturnCode treats zero or below as
     * failure, the initial value counts as failure too.
     */
    private int returnCode = -1;

    /**
     * Uses the current user's context from SecurityUtil and that user's session context. A
     * RemoteException while getting the session is logged and rethrown as an unchecked
     * RuntimeException, not as a StoredProcessException.
     */
    public static String executeStreamingStoredProcess(final String storedProcessName,
                                                       final Map<String, String> parameters) throws StoredProcessException
    {

        try
        {
            final UserContextInterface userContext = SecurityUtil.getCurrentUserContext();

            final SessionContextInterface sessionContext = userContext.getSessionContext();

            return StoredProcess.executeStreamingStoredProcess(storedProcessName,
                                                               parameters,
                                                               sessionContext,
                                                               userContext);
        } catch (RemoteException e)
        {
            LOGGER.error("", e);
            throw new RuntimeException(e);
        }

    }

    /**
     * Same as the five-argument form with no data sources, so the run takes the plain execute
     * path.
     */
    public static String executeStreamingStoredProcess(final String storedProcessName,
                                                       final Map<String, String> parameters,
                                                       final SessionContextInterface sessionContext,
                                                       final UserContextInterface userContext) throws StoredProcessException
    {
        return executeStreamingStoredProcess(storedProcessName, parameters, null, sessionContext, userContext);
    }

    /**
     * Runs the named process with a StreamingStoredProcessListener and returns the text that
     * listener collected. A null dataSources map selects the two-argument execute; an empty map
     * goes through the three-argument form, which behaves the same because execute treats empty as
     * no data sources.
     */
    public static String executeStreamingStoredProcess(final String storedProcessName,
                                                       final Map<String, String> parameters,
                                                       final Map<String, String> dataSources,
                                                       final SessionContextInterface sessionContext,
                                                       final UserContextInterface userContext) throws StoredProcessException
    {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Calling STP, " + storedProcessName);
        }
        // Timing covers both the lookup and the run and is logged in the finally block, so a
        // failed call is timed as well, but only when debug logging is on.
        final long start = System.currentTimeMillis();
        try
        {
            final StoredProcess2Interface storedProcess = StoredProcess.findStoredProcess(storedProcessName, userContext);

            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug(String.format("Got StoredProcess2Interface service object: %s", storedProcess.toString()));
            }

            final StreamingStoredProcessListener listener = new StreamingStoredProcessListener();

            final StoredProcess storedProcessWrapper = new StoredProcess(storedProcess, sessionContext);

            if (dataSources == null)
            {
                storedProcessWrapper.execute(parameters, listener);
            } else
            {
                storedProcessWrapper.execute(parameters, dataSources, listener);
            }

            return listener.getOutput();
        } finally
        {
            if (LOGGER.isDebugEnabled())
            {
                final long finish = System.currentTimeMillis();
                LOGGER.debug(getTimingMessage(start, finish, "executeStreamingStoredProcess"));
            }
        }

    }

    /**
     * Runs the named process with a ReportStoredProcessListener built from the request and set to
     * collect bytes, then copies that listener's byte buffer and headers into a new result that is
     * also marked as bytes.
     */
    public static StoredProcessResult executeReportStoredProcess(final String storedProcessName,
                                                                 final Map<String, String> parameters,
                                                                 final SessionContextInterface sessionContext,
                                                                 final UserContextInterface userContext,
                                                                 final HttpServletRequest request,
                                                                 final HttpServletResponse response) throws StoredProcessException
    {
        final StoredProcess2Interface storedProcess = StoredProcess.findStoredProcess(storedProcessName, userContext);

        final ReportStoredProcessListener listener = new ReportStoredProcessListener(request);
        listener.setAsBytes(true);

        final StoredProcess storedProcessWrapper = new StoredProcess(storedProcess, sessionContext);

        storedProcessWrapper.execute(parameters, listener);

        final StoredProcessResult result = new StoredProcessResult();
        result.setAsBytes(true);
        result.setByteBuffer(listener.getByteBuffer());
        result.setHeaders(listener.getHeaders());

        return result;

    }

    /**
     * Looks up the process by name and runs it. The returned wrapper keeps its return code, but
     * with autoCleanup on by default its execution and service object are already destroyed and
     * nulled when it comes back.
     */
    public static StoredProcess executeStoredProcess(final String storedProcessName,
                                                     final Map<String, String> parameters,
                                                     final StoredProcessListener listener,
                                                     final SessionContextInterface sessionContext,
                                                     final UserContextInterface userContext) throws StoredProcessException
    {
        final StoredProcess2Interface storedProcess = StoredProcess.findStoredProcess(storedProcessName, userContext);

        final StoredProcess storedProcessWrapper = new StoredProcess(storedProcess, sessionContext);
        storedProcessWrapper.execute(parameters, listener);

        return storedProcessWrapper;

    }

    /**
     * Same as the name-based form, but for a service object the caller already has; the wrapper
     * destroys that object in cleanup.
     */
    public static StoredProcess executeStoredProcess(final StoredProcess2Interface storedProcess,
                                                     final Map<String, String> parameters,
                                                     final StoredProcessListener listener,
                                                     final SessionContextInterface sessionContext) throws StoredProcessException
    {
        final StoredProcess storedProcessWrapper = new StoredProcess(storedProcess, sessionContext);
        storedProcessWrapper.execute(parameters, listener);

        return storedProcessWrapper;

    }

    /**
     * Resolves a name to metadata in two steps. A name starting with "SBIP" is first treated as a
     * path and looked up directly; if that returns null the code falls through to a search on the
     * Name attribute. When the search finds several entries the first is used, and when it finds
     * none an error is logged and STORED_PROCESS_NOT_FOUND is thrown. The name must be non-null,
     * since startsWith is called on it.
     */
    public static StoredProcessInterface findStoredProcessMetadata(final String storedProcessName,
                                                                   final UserContextInterface userContext) throws StoredProcessException
    {
        try
        {
            final InformationServiceInterface informationService = ServicesFacade.getInformationService();

            if (storedProcessName.startsWith("SBIP"))
            {
                final PathUrl path = new PathUrl(storedProcessName);

                final MetadataInterface result = informationService.getObjectByPath(userContext, path);

                if (result != null)
                {
                    return (StoredProcessInterface) result;
                }
            }

            final StoredProcessFilter filter = new StoredProcessFilter("Name", 0, storedProcessName);

            final List<?> processes = informationService.search(userContext, filter);

            if (processes.size() == 0)
            {
                LOGGER.error("Unable to find stored process named " + storedProcessName);
                throw new StoredProcessException(StoredProcessException.StoredProcessExceptionReason.STORED_PROCESS_NOT_FOUND, null);
            }

            return (StoredProcessInterface) processes.get(0);
        } catch (InitializationException e)
        {
            // No wrapper exists yet at this stage, so each wrapped exception carries null instead
            // of a StoredProcess.
            throw new StoredProcessException(e, null);
        } catch (RemoteException e)
        {
            throw new StoredProcessException(e, null);
        } catch (ServiceException e)
        {
            throw new StoredProcessException(e, null);
        }
    }

    /**
     * Looks up the metadata and asks it for a service object; once that object is wrapped and run,
     * cleanup destroys it.
     */
    public static StoredProcess2Interface findStoredProcess(final String storedProcessName,
                                                            final UserContextInterface userContext) throws StoredProcessException
    {
        final StoredProcessInterface storedProcessMetadata = findStoredProcessMetadata(storedProcessName, userContext);

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug(String.format("Got StoredProcessInterface smart object: %s", storedProcessMetadata.toString()));
        }

        return createStoredProcessFromMetadata(storedProcessMetadata);
    }

    public static StoredProcess2Interface createStoredProcessFromMetadata(final StoredProcessInterface storedProcessMetadata) throws StoredProcessException
    {
        try
        {
            return (StoredProcess2Interface) storedProcessMetadata.newServiceObject();
        } catch (ServiceException e)
        {
            throw new StoredProcessException(e, null);
        } catch (RemoteException e)
        {
            throw new StoredProcessException(e, null);
        }
    }

    /**
     * Reads the session context from a session attribute; getSession creates a session when none
     * exists, and the result is null if the attribute was never set.
     */
    public static SessionContextInterface getSessionContextFromRequest(final HttpServletRequest request)
    {
        return (SessionContextInterface) request.getSession().getAttribute("com.ralnoro.services.session.SessionContextInterface");
    }

    /**
     * Returns null when the attribute is absent; like the method above, it creates a session if
     * there is none.
     */
    public static UserContextInterface getUserContextFromRequest(final HttpServletRequest request)
    {
        return (UserContextInterface) request.getSession().getAttribute("sasUserContext_s");
    }

    /**
     * Copies the whole stream in reads of up to 1024 bytes into a buffer that starts at 4096 bytes
     * and grows. The input is closed in the finally block even when a read fails. An empty stream
     * gives an empty array.
     */
    public static byte[] readInputStreamIntoByteBuffer(final InputStream in) throws IOException
    {
        try
        {
            final ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
            final byte[] readBuffer = new byte[1024];
            int len;

            while ((len = in.read(readBuffer)) != -1)
            {
                out.write(readBuffer, 0, len);
            }

            return out.toByteArray();

        } finally
        {
            in.close();
        }
    }

    /**
     * Decodes the stream as text and appends it to out. The charset comes from the stream header
     * when it names one Charset.forName accepts; otherwise detectEncoding chooses from a byte
     * order mark, an XML encoding attribute or UTF-8. Every BOM check reads from bin and relies on
     * its mark and reset, so all of them must run before the reader is wrapped around bin.
     */
    public static void readInputStreamIntoStringBuffer(final InputStream in, final InputStreamHeaderInterface streamHeader,
                                                       final StringBuilder out) throws RemoteException, IOException
    {
        // Every later step reads from bin, not from in, so bytes the checks consume or reset stay
        // consistent with what the reader sees.
        BufferedInputStream bin = new BufferedInputStream(in);
        final char[] buffer = new char[1024];
        Charset charset = null;
        String characterEncoding = null;

        if (streamHeader != null && (characterEncoding = streamHeader.getCharacterEncoding()) != null)
        {
            try
            {
                // An unknown or malformed name makes forName throw; the catch leaves charset null
                // so detection runs instead.
                charset = Charset.forName(characterEncoding);
            } catch (Exception e)
            {
                charset = null;
            }
        }

        if (charset == null)
        {
            // No character encoding specified or unsupported. Detect it, defaulting to UTF-8.
            charset = detectEncoding(bin, ENCODING_UTF8);
        } else if (Charset.forName(ENCODING_UTF8).equals(charset))
        {
            // Java's UTF-8 decoder keeps a leading EF BB BF as a FEFF character, so a declared
            // UTF-8 stream has its mark skipped here.
            skipUtf8BomIfNecessary(bin);
        }
        /* Unmarked UTF-16 variants are read as UTF-16 when a BOM is there, so it is honoured and removed */
        if (isJavaUnmarkedUnicodeCharset(charset) && getEncodingFromBOM(bin) != null) {
            // Java's UTF-16BE and UTF-16LE decoders keep a leading FEFF as a character, while the
            // plain UTF-16 decoder uses a mark to pick the byte order and drops it. Without a mark
            // it reads big-endian, so input without one keeps its declared byte order.
            charset = Charset.forName(ENCODING_UTF16);
        }

        // Example: with a header of UTF-16LE and bytes FF FE 41 00, getEncodingFromBOM reports
        // UTF-16LE and resets, the charset becomes UTF-16, and the reader consumes FF FE as a mark
        // and yields "A".
        InputStreamReader inReader = new InputStreamReader(bin, charset);

        try
        {
            int len;
            while ((len = inReader.read(buffer)) != -1)
            {
                out.append(buffer, 0, len);
            }
        } finally
        {
            // Closing the reader also closes bin, which it wraps.
            inReader.close();
        }
    }

    /**
     * Lookahead 3 bytes. If these bytes contain the utf8 bom, they are discarded. Otherwise, it will
     * reset the stream to read from that position.
     * 
     * @param in
     * @throws IOException
     */
    private static void skipUtf8BomIfNecessary(final InputStream in) throws IOException {
        // The || chain stops at the first byte that does not match, so at most three bytes are
        // read before the reset. A stream shorter than three bytes returns -1, fails the match and
        // is reset as well.
        in.mark(3);
        // read the three bytes for the bom
        if (in.read() != 0xEF || in.read() != 0xBB || in.read() != 0xBF) {
            // reset to the marked position if the bytes did not match the bom
            in.reset();
        }
        // at this point, the stream is positioned after any bom.
    }

    /* Helper to check the charset is a unmarked java supported unicode charset. */

    public static boolean isJavaUnmarkedUnicodeCharset(final Charset charset) {
        // Compares the charset's canonical name ignoring case, so only UTF-16BE and UTF-16LE
        // match; plain UTF-16 and null both give false.
        boolean res = false;
        if (charset != null) {
            res = ENCODING_UTF16LE.equalsIgnoreCase(charset.name()) || ENCODING_UTF16BE.equalsIgnoreCase(charset.name());
        }
        return res;
    }

    private static Charset detectEncoding(final BufferedInputStream in, final String defaultEncoding) throws IOException
    {
        // A UTF-8 mark is left consumed by getEncodingFromBOM; any other mark is reset and stays
        // in the stream for the decoder.
        String encoding = getEncodingFromBOM(in);
        final int bufferSize = 80; // depends on length of encoding in the xml node

        if (encoding == null)
        {
            // peek into the first part of the stream for an encoding if we did not get one from the bom
            in.mark(bufferSize);
            // The start of the stream is decoded with the default charset only to look for the
            // attribute, and at most 80 characters are searched, so an encoding attribute further
            // in is not found.
            final InputStreamReader reader = new InputStreamReader(in, defaultEncoding);
            final char[] buffer = new char[bufferSize];

            // decode the first part of the stream with the default encoding
            final int readCount = reader.read(buffer);
            final String xml = readCount == -1 ? "" : new StringBuilder().append(buffer, 0, readCount).toString();

            // Example: in the prolog <?xml version="1.0" encoding="ISO-8859-1"?>, encoding="
            // starts at index 20. Adding 10, the length of that marker, puts start on the I, the
            // next quote ends the value, and the substring is ISO-8859-1. A missing closing quote
            // leaves encoding null.
            final int attrIndex = xml.indexOf("encoding=\"");
            if (attrIndex >= 0)
            {
                // extract the encoding from the xmlProlog
                final int start = attrIndex + 10;
                final int end = xml.indexOf("\"", start);
                if (end >= 0)
                {
                    encoding = xml.substring(start, end);
                }
            }
            in.reset(); // so we can use this stream as the stream to be consumed by our InputStreamReader
        }

        Charset charset = null;

        // A blank or unknown name leaves charset null, which falls back to the default and logs a
        // warning.
        if (StringUtils.isNotBlank(encoding))
        {
            try
            {
                charset = Charset.forName(encoding);
            } catch (Exception ignore)
            {
                // ignore
            }
        }

        if (charset == null)
        {
            LOGGER.warn("No encoding was detected for the called stored process. Using " + defaultEncoding + " as the default.");
            charset = Charset.forName(defaultEncoding);
        }

        return charset;

    }

    /**
     * Detect the Encoding from Byte Order Mark (BOM). over read a few bytes and reset the inputstream.
     * 
     * @param in
     *            an InputStream that has support for mark & reset
     * @return Encoding detected from BOM
     * @throws IOException
     */
    private static String getEncodingFromBOM(final InputStream in) throws IOException
    {
        // bom starts zeroed and holds four bytes, so the same array serves both the three-byte and
        // the four-byte probe.
        final byte[] bom = new byte[4];
        String encoding = null;
        in.mark(3);

        // read the first three bytes
        in.read(bom, 0, 3);

        // This is the one outcome with no reset, so a UTF-8 mark stays consumed. Every other
        // outcome, matched or not, ends in reset, and the stream starts again at its first byte.
        if ((bom[0] == (byte) 0xEF) && (bom[1] == (byte) 0xBB) && (bom[2] == (byte) 0xBF))
        {
            encoding = ENCODING_UTF8;
        } else
        {
            // next 2 byte BOM for UTF-16 files
            in.reset();
            in.mark(4); // 4 bytes to read the bom for utf-32 charsets

            // read the first four bytes
            in.read(bom, 0, 4);

            // The order of these tests matters: FF FE 00 00 must be tested as UTF-32LE before the
            // bare FF FE test, or every UTF-32LE stream would be reported as UTF-16LE.
            if ((bom[0] == (byte) 0xFE) && (bom[1] == (byte) 0xFF))
            {
                encoding = ENCODING_UTF16BE;
            } else if ((bom[0] == (byte) 0xFF) && (bom[1] == (byte) 0xFE) && (bom[2] == (byte) 0x00) && (bom[3] == (byte) 0x00))
            {
                encoding = ENCODING_UTF32LE;
            } else if ((bom[0] == (byte) 0xFF) && (bom[1] == (byte) 0xFE))
            {
                encoding = ENCODING_UTF16LE;
            } else if ((bom[0] == (byte) 0x00) && (bom[1] == (byte) 0x00) && (bom[2] == (byte) 0xFE) && (bom[3] == (byte) 0xFF))
            {
                encoding = ENCODING_UTF32BE;
            }
            in.reset();
        }

        // Null when no mark matched.
        return encoding;
    }

    /**
     * Stores both references only; nothing is locked or run until execute.
     */
    public StoredProcess(final StoredProcess2Interface storedProcess, final SessionContextInterface sessionContext) throws StoredProcessException
    {
        this.storedProcess = storedProcess;
        this.sessionContext = sessionContext;
    }

    /**
     * Runs without data sources, which the three-argument form treats the same as an empty map.
     */
    public void execute(final Map<String, String> parameters, final StoredProcessListener listener) throws StoredProcessException
    {
        execute(parameters, null, listener);
    }

    /**
     * Runs the process once and reports results to the listener. In order, it locks the session,
     * fills default parameters, registers an output stream for each data source, starts the
     * execution, writes each data source's XML, waits, logs execution exceptions, fails on a bad
     * return or condition code, then feeds _webout and the result package to the listener. The
     * finally block unlocks, and with autoCleanup it destroys the execution and service object,
     * after which the instance holds neither.
     */
    public void execute(Map<String, String> parameters, final Map<String, String> dataSources, final StoredProcessListener listener)
            throws StoredProcessException
    {
        Object sessionLock = null;

        final boolean hasDataSources = dataSources != null && !dataSources.isEmpty();
        // Data sources map a stream name to the XML text written into that stream.
        final Set<String> dataSourceNames = hasDataSources ? dataSources.keySet() : null;

        try
        {
            if (autoLockSession && sessionContext != null)
            {
                // Timeouts are disabled together with the lock, which keeps the session alive
                // during long runs; they are turned back on with the unlock.
                sessionContext.setTimeoutDisabled(true);
                // The lock is only taken when a session is present; otherwise sessionLock stays
                // null, and that is what the finally block checks before unlocking.
                sessionLock = sessionContext.lock(this.getClass().getName());
            }

            // A null map is replaced, but a caller's map is modified in place by the puts below.
            // It must therefore accept put, and the caller will see the added _ENCODING and locale
            // entries.
            if (parameters == null)
            {
                parameters = new HashMap<String, String>();
            }

            // A blank or missing _ENCODING defaults to UTF-8; an explicit value is left alone.
            if (StringUtils.isBlank(parameters.get("_ENCODING")))
            {
                parameters.put("_ENCODING", StoredProcess.ENCODING_UTF8);
            }

            if (StringUtils.isBlank(parameters.get("locale")))
            {
                // The locale comes from the resolver only when the caller gave none, and nothing
                // is put when the resolver returns null.
                final Locale locale = ServiceLocator.getLocaleResolver().getUserLocale();

                if (locale != null)
                {
                    parameters.put("locale", locale.toString());
                }
            }

            storedProcess.setParameterValues(parameters);

            if (hasDataSources)
            {
                for (final String dsName : dataSourceNames)
                {
                    // Each data source stream is registered before the execution starts; the
                    // returned found flag is only logged, not checked.
                    final boolean found = storedProcess.addOutputStream(dsName, true);

                    if (LOGGER.isDebugEnabled())
                    {
                        LOGGER.debug(dsName + " found = " + found);
                    }
                }
            }

            // With data sources the flag passed is false, and the XML is written into the open
            // execution's streams below before waitForCompletion; without them the flag is true.
            final boolean executeSynchronously = !hasDataSources;
            execution = storedProcess.execute(executeSynchronously, null, false, null);

            if (hasDataSources)
            {
                for (final String dsName : dataSourceNames)
                {
                    final String xml = dataSources.get(dsName);
                    // The content type header is set on each stream before that stream is opened
                    // and written.
                    execution.getOutputStreamHeader(dsName).setHeader("HTTP:Content-type", "text/xml");

                    final OutputStream out = execution.getOutputStream(dsName);

                    if (out == null)
                    {
                        // This unchecked exception is not matched by any of the catch blocks, but
                        // the finally block still unlocks and cleans up.
                        throw new RuntimeException("Unable to open output stream: " + dsName);
                    }

                    // Closing the writer flushes the XML and closes that stream, so each stream is
                    // finished before the next one is written.
                    final OutputStreamWriter writer = new OutputStreamWriter(out, ENCODING_UTF8);
                    writer.write(xml);
                    writer.close();
                }
            }

            // The value becomes returnCode, and any value of zero or below is treated as failure
            // just below.
            returnCode = execution.waitForCompletion();

            // Exceptions reported by the execution are only logged; failure is decided from the
            // two codes.
            for (final ExecutionException e : execution.getExceptions())
            {
                LOGGER.error("", e);
            }

            // The return code is checked first, so when both codes are bad the reason is
            // FAILURE_RETURN_CODE. The exception carries this wrapper, but with autoCleanup on,
            // cleanup has already cleared the execution by the time a caller catches it, so
            // getConditionCode then reports -1.
            if (hasFailureReturnCode())
            {
                throw new StoredProcessException(StoredProcessException.StoredProcessExceptionReason.FAILURE_RETURN_CODE, this);
            }

            if (hasFailureConditionCode())
            {
                throw new StoredProcessException(StoredProcessException.StoredProcessExceptionReason.FAILURE_CONDITION_CODE, this);
            }

            // A null listener skips all result handling; the run still succeeds or fails on its
            // codes.
            if (listener != null)
            {
                // Get the _webout stream and pass it to the listener
                final InputStreamHeaderInterface streamHeader = execution.getInputStreamHeader(_WEBOUT);
                // A missing _webout stream is skipped without error, and the result package below
                // is still delivered.
                final InputStream in = execution.getInputStream(_WEBOUT);

                if (in != null)
                {
                    listener.handleWeboutStream(_WEBOUT, streamHeader, in, this);
                }

                // Pass the packaged results to the listener
                final ResultPackageInterface resultPackage = execution.getResultPackage();

                if (resultPackage != null)
                {
                    // Entries of other types are ignored; binary entries arrive as name, MIME type
                    // and stream, datasets as the entry itself.
                    for (final EntryInterface entry : resultPackage.getEntries())
                    {
                        if (entry instanceof BinaryFileEntryInterface)
                        {
                            final BinaryFileEntryInterface binaryFileEntry = (BinaryFileEntryInterface) entry;
                            listener.handlePackagedStream(binaryFileEntry.getName(),
                                                          binaryFileEntry.getMIMEType(),
                                                          binaryFileEntry.getInputStream(),
                                                          this);
                        } else if (entry instanceof DatasetEntryInterface)
                        {
                            final DatasetEntryInterface dataSetEntry = (DatasetEntryInterface) entry;
                            listener.handleDataset(dataSetEntry, this);
                        }

                    }
                }

                // Called last, after every stream and dataset callback, and only on a run that
                // passed both code checks.
                listener.handleExecutionComplete(this);
            }
        } catch (RemoteException e)
        {
            // Checked service, I/O, SQL and interruption errors, plus IllegalStateException, are
            // each wrapped with this wrapper attached.
            throw new StoredProcessException(e, this);
        } catch (ServiceException e)
        {
            throw new StoredProcessException(e, this);
        } catch (SQLException e)
        {
            throw new StoredProcessException(e, this);
        } catch (IllegalStateException e)
        {
            throw new StoredProcessException(e, this);
        } catch (ExecutionException e)
        {
            throw new StoredProcessException(e, this);
        } catch (InterruptedException e)
        {
            throw new StoredProcessException(e, this);
        } catch (IOException e)
        {
            throw new StoredProcessException(e, this);
        } finally
        {
            // Runs even when the execution fails. Timeouts are re-enabled before the unlock, and
            // an error from either call is logged rather than thrown, so it cannot replace the
            // original exception or stop the cleanup step.
            if (sessionLock != null)
            {
                try
                {
                    sessionContext.setTimeoutDisabled(false);
                    sessionContext.unlock(sessionLock);
                } catch (Exception e)
                {
                    LOGGER.error("", e);
                }
            }

            if (autoCleanup)
            {
                this.cleanup();
            }
        }

    }

    /**
     * Destroys the execution first, then the service object. Each destroy has its own try, so a
     * failure on one is logged and the other is still destroyed. Both fields are set to null in
     * finally blocks whatever happens, so a second call does nothing.
     */
    public void cleanup()
    {
        try
        {
            if (execution != null)
            {

                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug(String.format("Destroying Execution2Interface object: %s", execution.toString()));
                }

                execution.destroy();
            }
        } catch (Exception e)
        {
            LOGGER.error("Error destroying Execution2Interface object", e);
        } finally
        {
            execution = null;

            try
            {
                if (storedProcess != null)
                {
                    if (LOGGER.isDebugEnabled())
                    {
                        LOGGER.debug(String.format("Destroying StoredProcess2Interface object: %s", storedProcess.toString()));
                    }

                    storedProcess.destroy();
                }
            } catch (Exception e)
            {
                LOGGER.error("Error destroying StoredProcess2Interface object", e);
            } finally
            {
                storedProcess = null;
            }
        }
    }

    public StoredProcess2Interface getStoredProcess()
    {
        return storedProcess;
    }

    public Execution2Interface getExecution()
    {
        return execution;
    }

    public int getReturnCode()
    {
        return returnCode;
    }

    /**
     * Returns -1 when there is no execution, which includes any time after cleanup, or when the
     * remote call fails.
     */
    public int getConditionCode()
    {
        try
        {
            return execution == null ? -1 : execution.getSASConditionCode();
        } catch (RemoteException e)
        {
            return -1;
        }
    }

    /**
     * True for a return code of zero or below, including the initial -1 before any run finishes.
     */
    public boolean hasFailureReturnCode()
    {
        return returnCode <= 0;
    }

    /**
     * Condition codes -1, 2000 and 3000 count as failure; -1 also covers a missing execution or a
     * failed remote call in getConditionCode.
     */
    public boolean hasFailureConditionCode()
    {
        final int conditionCode = getConditionCode();

        return conditionCode == -1 || conditionCode == 2000 || conditionCode == 3000;
    }

    public boolean getAutoLockSession()
    {
        return autoLockSession;
    }

    public void setAutoLockSession(final boolean autoLockSession)
    {
        this.autoLockSession = autoLockSession;
    }

    public boolean getAutoCleanup()
    {
        return autoCleanup;
    }

    public void setAutoCleanup(final boolean autoCleanup)
    {
        this.autoCleanup = autoCleanup;
    }

    /**
     * Example: a start of 1000 and a finish of 1250 with method executeStreamingStoredProcess give
     * "Time to complete executeStreamingStoredProcess was 250 ms".
     */
    private static String getTimingMessage(final long start, final long finish, final String method)
    {
        final StringBuilder msg = new StringBuilder("Time to complete ");
        msg.append(method).append(" was ").append(finish - start).append(" ms");

        return msg.toString();
    }

}
