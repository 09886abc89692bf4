/*
 * Builds one XML command as a string through an XmlSerializer that writes into a StringWriter. A
 * constructor opens the root element, Command or CmdData, and for CmdData also writes AuthTime,
 * device data, ApiKey and VersKey, plus version and type attributes in the longer form. Callers
 * then add content with addTag, addUrlEncodedTag, startTag, endTag and addAttribute, and finally
 * call generate, which closes the root and the document and returns the text. generateAndEncrypt
 * does the same, then AES-encrypts the text and returns it Base64-encoded.
 */
package at.lanrotia.mobsig.library.util;

import android.content.Context;
import android.util.Xml;

import at.lanrotia.mobsig.library.constants.Library;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URLEncoder;

import org.spongycastle.util.encoders.Base64;
import org.xmlpull.v1.XmlSerializer;

public class CommandGenerator {

    /**
     * Writes into writer, which holds the whole document once generate ends it.
     */
    private XmlSerializer serializer;
    private StringWriter writer;

    public enum CommandType {
        COMMAND,
        CMD_DATA
    }

    private String apiKey;
    private CommandType type;

    /**
     * The context is only used for the CmdData header: device data and the version key.
     */
    public CommandGenerator(Context context, String apiKey, CommandType type) throws IOException {
        this.apiKey = apiKey;
        this.type = type;
        serializer = Xml.newSerializer();
        writer = new StringWriter();
        serializer.setOutput(writer);

        // begin TAG: <Command> or <CmdData>
        startCommand(context);
    }

    /**
     * version and dataType become attributes of CmdData only; for COMMAND they are ignored.
     */
    public CommandGenerator(Context context, String apiKey, CommandType type, String version, String dataType) throws IOException {
        this.apiKey = apiKey;
        this.type = type;
        serializer = Xml.newSerializer();
        writer = new StringWriter();
        serializer.setOutput(writer);

        // begin TAG: <Command> or <CmdData>
        startCommand(context, version, dataType);
    }

    public void addTag(String tag, String value) throws IOException {
        serializer.startTag(NO_NAMESPACE, tag);
        serializer.text(value);
        serializer.endTag(NO_NAMESPACE, tag);
    }

    /**
     * The value is URL-encoded as UTF-8 before the serializer escapes it, so "a b&c" is written as
     * "a+b%26c".
     */
    public void addUrlEncodedTag(String tag, String value) throws IOException {
        value = URLEncoder.encode(value, UTF_8);
        serializer.startTag(NO_NAMESPACE, tag);
        serializer.text(value);
        serializer.endTag(NO_NAMESPACE, tag);
    }

    /**
     * Each startTag needs a matching endTag before generate, or closing the root fails.
     */
    public void startTag(String tag) throws IOException {
        serializer.startTag(NO_NAMESPACE, tag);
    }

    public void endTag(String tag) throws IOException {
        serializer.endTag(NO_NAMESPACE, tag);
    }

    /**
     * Applies to the most recently started tag and must come before any text or child tag inside
     * it.
     */
    public void addAttribute(String attribute, String value) throws IOException {
        serializer.attribute(NO_NAMESPACE, attribute, value);
    }

    public String generate() throws IOException {
        endCommand();
        serializer.endDocument();
        return writer.toString();
    }

    /**
     * The command bytes use the platform default charset before encryption with the given key and
     * IV.
     */
    public String generateAndEncrypt(byte[] key, byte[] iv) throws IOException {
        String command = generate();
        byte[] encrypted = AESUtil.encryptAES(command.getBytes(), key, iv);
        return Base64.toBase64String( encrypted );
    }

    private void startCommand(Context context) throws IOException {
        if (type == CommandType.COMMAND) {
            serializer.startTag(NO_NAMESPACE, TAG_COMMAND);
        } else if (type == CommandType.CMD_DATA) {
            serializer.startTag(NO_NAMESPACE, TAG_CMD_DATA);
            // add auth time
            addTag("AuthTime", DateUtil.getUtcTime());
            // add device data tag
            DeviceData.addDeviceDataTag(context, serializer);
            // add api key tag
            addTag("ApiKey", apiKey);
            // add version key tag
            addTag("VersKey", Library.getVersionKey(context));
        } else {
            // A null type falls through to here, so construction fails with an IOException.
            throw new IOException("Wrong command type");
        }
    }

    private void startCommand(Context context, String version, String dataType) throws IOException {
        if (type == CommandType.COMMAND) {
            serializer.startTag(NO_NAMESPACE, TAG_COMMAND);
        } else if (type == CommandType.CMD_DATA) {
            serializer.startTag(NO_NAMESPACE, TAG_CMD_DATA);
            // add attribute version
            serializer.attribute(NO_NAMESPACE, "version", version);
            // add attribute type
            serializer.attribute(NO_NAMESPACE, "type", dataType);
            // add auth time
            addTag("AuthTime", DateUtil.getUtcTime());
            // add device data tag
            DeviceData.addDeviceDataTag(context, serializer);
            // add api key tag
            addTag("ApiKey", apiKey);
            // add version key tag
            addTag("VersKey", Library.getVersionKey(context));
        } else {
            throw new IOException("Wrong command type");
        }
    }

    /**
     * Must close the same root that startCommand opened, so it branches on the same type.
     */
    private void endCommand() throws IOException {
        if (type == CommandType.COMMAND) {
            serializer.endTag(NO_NAMESPACE, TAG_COMMAND);
        } else if (type == CommandType.CMD_DATA) {
            serializer.endTag(NO_NAMESPACE, TAG_CMD_DATA);
        } else {
            throw new IOException("Wrong command type");
        }
    }

    public static final String NO_NAMESPACE = "";
    public static final String TAG_COMMAND = "Command";
    public static final String TAG_CMD_DATA = "CmdData";
    /**
     * Charset name passed to URLEncoder in addUrlEncodedTag.
     */
    public static final String UTF_8 = "utf-8";
}
