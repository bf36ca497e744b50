/*
 * Saves and loads the strip layout, group strips with their sub-strips included, as GroupInfo XML
 * in the app's external files directory. saveGroupInfo builds the XML in memory from the strips
 * that ControllerFacade.getInstance() holds, writes GroupInfo.xml and asks the media scanner to
 * index it. loadGroupInfo first calls checkFileVersion, which accepts the file only when its first
 * FileVersion has major number 1. It then pull-parses the file and passes each top-level strip or
 * group to ControllerFacade.addStripInfo in document order. The reader expects the element layout
 * the writer produces.
 */
package app.mixer.strip;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import jp.co.dalratix.pa.monitormix.ControllerFacade;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class XmlManager {

    /**
     * Three outcomes that tell a failed copy apart from a failed check.
     */
    public enum FileCopyResult {

        CopyFailure,
        CheckFailure,
        Success
    }

    /**
     * Result of save, version check and load; failures are reported through this value rather than
     * thrown.
     */
    public enum XmlResult {
        XMLError_OK,
        XMLError_Failed;
    }

    /**
     * Source of getExternalFilesDir for every file path built in this class.
     */
    public Context context;
    public XmlManager(Context context)
    {
        this.context = context;
    }

    /**
     * Scanning is asynchronous: the call returns at once and the listener only logs each scanned
     * path with its uri.
     */
    public final void scanGroupFiles()
    {
        String xmlPath = context.getExternalFilesDir("") + "/GroupInfo.xml";
        String mgiPath = context.getExternalFilesDir("") + "/GroupInfo.mgi";

        MediaScannerConnection.OnScanCompletedListener onScanCompletedListener = new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                Log.d("MediaScannerConnection", "Scanned " + path + ":");
                Log.d("MediaScannerConnection", "-> uri=" + uri);
            }
        };

        MediaScannerConnection.scanFile(context, new String[]{xmlPath, mgiPath}, null, onScanCompletedListener);

    }

    /**
     * Any IOException while building or writing gives XMLError_Failed. The stream is closed in
     * finally, and a failed close is only logged and does not change the result.
     */
    public XmlResult saveGroupInfo()
    {
        String outputData;
        FileOutputStream outputStream = null;
        XmlResult nRet = XmlResult.XMLError_OK;

        try {
            // The whole document is built before the file is opened, so an exception while
            // building leaves any existing GroupInfo.xml untouched.
            outputData = buildGroupInfoXml();
            outputStream = new FileOutputStream(context.getExternalFilesDir("") + "/GroupInfo.xml");
            // getBytes uses the platform default charset, which on Android is UTF-8 and matches
            // the encoding declared in the document.
            byte[] outputBytes = outputData.getBytes();
            outputStream.write(outputBytes, 0, outputBytes.length);

            // Reached only after a successful write, so a failed save triggers no scan.
            scanGroupFiles();

        } catch (IOException e) {
            e.printStackTrace();
            Log.d("writeGroupInfoFile", "failed");
            nRet = XmlResult.XMLError_Failed;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.d("writeGroupInfoFile", "output stream close error. Message:" + e.getMessage());
                }
            }
        }

        return nRet;
    }

    /**
     * Writes a GroupInfoXML root holding AppVersion, FileVersion and Model, then a GroupInfo list
     * in strip-vector order. Each channel strip becomes a Strip element. Each group becomes a
     * GroupStrip holding its sub-strips' Strip elements, followed by StripName, StripColor and
     * StripInstIconNo. Enum values are saved as ordinals, so reordering those enums changes what
     * old files mean.
     */
    public final String buildGroupInfoXml() throws IOException {

        final String AppVer = "1.3.0";
        // The part before the first dot must equal clientMajorVer in checkFileVersion, or files
        // written here are rejected when loaded.
        final String FileVer = "1.0.0";

        ControllerFacade ctrlInstance = ControllerFacade.getInstance();
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        xmlSerializer.setOutput(writer);
        // Declares UTF-8, which is also the encoding both readers in this class pass to setInput.
        xmlSerializer.startDocument("UTF-8", true);

        xmlSerializer.startTag("", "GroupInfoXML");

        // 앱 버전
        xmlSerializer.startTag("", "AppVersion");
        xmlSerializer.text(AppVer);
        xmlSerializer.endTag("", "AppVersion");

        //file version
        xmlSerializer.startTag("", "FileVersion");
        xmlSerializer.text(FileVer);
        xmlSerializer.endTag("", "FileVersion");

        // 모델명
        xmlSerializer.startTag("", "Model");
        xmlSerializer.text(ctrlInstance.modelName);
        xmlSerializer.endTag("", "Model");

        xmlSerializer.startTag("", "GroupInfo");
        // Strips are read one by one from the facade, so the file keeps the facade's order, and
        // loading adds them back in that order.
        for(int index = 0; index< ctrlInstance.getStripVectorSize(); index++)
        {
            ControllerFacade.StripInfo tempStripInfo = ctrlInstance.getStripByIndex(index);
            // Any strip that is not a group goes to the else branch and is written as a plain
            // Strip.
            if(tempStripInfo.stripType == StripType.EStripTypeGroup)
            {
                //put group info
                xmlSerializer.startTag("", "GroupStrip");
                //put sub strip info
                for (ControllerFacade.StripInfo subStrip : tempStripInfo.subStrips) {
                    //put value info
                    String channelNo             = Integer.toString(subStrip.channelNo);
                    // Stored as an ordinal; loadGroupInfo reads it back with
                    // ChannelType.values()[n].
                    String channelType        = Integer.toString(subStrip.channelType.ordinal());
                    String externalStripID  = subStrip.stripId;
                    String stereoStrip = subStrip.isStereo ? "true" : "false";

                    xmlSerializer.startTag("", "Strip");

                    xmlSerializer.startTag("", "ChannelNo");
                    xmlSerializer.text(channelNo);
                    xmlSerializer.endTag("", "ChannelNo");
                    xmlSerializer.startTag("", "ChannelType");
                    xmlSerializer.text(channelType);
                    xmlSerializer.endTag("", "ChannelType");
                    xmlSerializer.startTag("", "StripID");
                    xmlSerializer.text(externalStripID);
                    xmlSerializer.endTag("", "StripID");
                    xmlSerializer.startTag("", "StereoStrip");
                    xmlSerializer.text(stereoStrip);
                    xmlSerializer.endTag("", "StereoStrip");

                    xmlSerializer.endTag("", "Strip");
                }

                //put value info
                String stripName     = tempStripInfo.name;
                // loadGroupInfo turns this number back with StripColor.fromColorId, so the two
                // must use the same numbering.
                String stripColor    = Integer.toString(tempStripInfo.stripColor.ordinal());
                // Read back on load with ChannelIcon.fromIconType.
                String stripIcon       = Integer.toString(tempStripInfo.iconType.iconType.ordinal());

                // The group's own values come after its sub-strips; the loader accepts this
                // because it matches by element name while inside the group.
                xmlSerializer.startTag("", "StripName");
                xmlSerializer.text(stripName);
                xmlSerializer.endTag("", "StripName");

                xmlSerializer.startTag("", "StripColor");
                xmlSerializer.text(stripColor);
                xmlSerializer.endTag("", "StripColor");

                xmlSerializer.startTag("", "StripInstIconNo");
                xmlSerializer.text(stripIcon);
                xmlSerializer.endTag("", "StripInstIconNo");

                xmlSerializer.endTag("", "GroupStrip");
            }
            else
            {
                //put value info
                String channelNo             = Integer.toString(tempStripInfo.channelNo);
                String channelType        = Integer.toString(tempStripInfo.channelType.ordinal());
                String externalStripID  = tempStripInfo.stripId;
                String stereoStrip = tempStripInfo.isStereo ? "true" : "false";

                xmlSerializer.startTag("", "Strip");

                xmlSerializer.startTag("", "ChannelNo");
                xmlSerializer.text(channelNo);
                xmlSerializer.endTag("", "ChannelNo");
                xmlSerializer.startTag("", "ChannelType");
                xmlSerializer.text(channelType);
                xmlSerializer.endTag("", "ChannelType");
                xmlSerializer.startTag("", "StripID");
                xmlSerializer.text(externalStripID);
                xmlSerializer.endTag("", "StripID");
                xmlSerializer.startTag("", "StereoStrip");
                xmlSerializer.text(stereoStrip);
                xmlSerializer.endTag("", "StereoStrip");

                xmlSerializer.endTag("", "Strip");
            }
        }
        xmlSerializer.endTag("", "GroupInfo");

        xmlSerializer.endTag("", "GroupInfoXML"); // 첫번째 만들어두었던 루트 XML태그 마무리
        xmlSerializer.endDocument();
        // Flushing pushes every buffered event into the StringWriter before its text is read.
        xmlSerializer.flush();

        return writer.toString();
    }

    /**
     * Reads the file named relative to the external files directory and scans only as far as the
     * first FileVersion text. That value must split on dots into at least three integers with
     * major 1. For example, "1.0.0" passes, "2.0.0" fails the major check, and "1.2" fails because
     * versionValues[2] throws. A missing file or a parse error also gives XMLError_Failed.
     */
    public final XmlResult checkFileVersion(String filePath)
    {
        final String PARSER_TAG = "ModelXMLManager";
        XmlResult ret = XmlResult.XMLError_Failed;

        // Holds the most recent start tag's name and is cleared at each end tag, so whitespace
        // between elements is not taken as a value.
        String elementName = "";
        String inputVersion = "";
        boolean versionMatches = false;
        int versionCount = 0;
        XmlPullParser xmlPullParser = Xml.newPullParser();

        try {
            FileInputStream inputStream = new FileInputStream(context.getExternalFilesDir("") +"/" +filePath);
            try {
                xmlPullParser.setInput(inputStream, "UTF-8");
                int eventType = xmlPullParser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // Reset for every event; 0 marks the text of a FileVersion element.
                    byte elementType = 0;
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            elementName = xmlPullParser.getName();
                            break;
                        case XmlPullParser.END_TAG:
                            elementName = "";
                            break;
                        case XmlPullParser.TEXT:
                            String elementValue = xmlPullParser.getText();
                            // Only text whose enclosing element name equals FileVersion sets type
                            // 0; every other name gives -1 and is ignored.
                            switch (elementName.hashCode()) {
                                case -376732772:
                                    if (elementName.equals("FileVersion")) {
                                        elementType = 0;
                                        break;
                                    }
                                    elementType = -1;
                                    break;
                                default:
                                    elementType = -1;
                                    break;
                            }
                            switch (elementType) {
                                case 0:
                                    ++versionCount;
                                    inputVersion = elementValue;
                                    break;
                            }
                    }
                    eventType = xmlPullParser.next();
                    // stop once the first FileVersion value has been read
                    if (1 <= versionCount) {
                        break;
                    }
                }

                // With no FileVersion found, inputVersion stays "", split gives one empty part,
                // parseInt throws, and the result stays Failed.
                String[] versionValues = inputVersion.split("\\.");

                try {

                    int clientMajorVer = 1;

                    int inputMajorVer = Integer.parseInt(versionValues[0]);

                    // Minor and patch are parsed only to require that both are present and
                    // numeric; their values are not compared.
                    Integer.parseInt(versionValues[1]);

                    Integer.parseInt(versionValues[2]);

                    if (inputMajorVer == clientMajorVer) {
                        versionMatches = true;
                    }
                } catch (Exception e) {
                    Log.e(PARSER_TAG, "GroupInfo Valid Check Error");
                    e.printStackTrace();
                }
                if (versionMatches) {
                    ret = XmlResult.XMLError_OK;
                }

            } catch (Throwable e) {
                // When parsing throws, the stream is closed and the error rethrown; the outer
                // catch turns any Exception into a Failed result, while an Error still propagates.
                try {
                    inputStream.close();
                } catch (Throwable e2) {
                    e.addSuppressed(e2);
                }
                throw e;
            }
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("XMLManager", "Failed");
        }
        return ret;
    }

    /**
     * Runs the version check first, then adds strips through addStripInfo without clearing the
     * facade itself. XMLError_OK comes only after the whole file parses. If parsing fails partway,
     * strips already added stay in the facade.
     */
    public final XmlResult loadGroupInfo(String filePath) throws IOException
    {
        XmlResult ret = XmlResult.XMLError_Failed;

        //check version
        XmlResult checkedResult = checkFileVersion(filePath);
        if(checkedResult == XmlResult.XMLError_Failed)
        {
            return XmlResult.XMLError_Failed;
        }

        XmlPullParser xmlPullParser = Xml.newPullParser();

        try {
            FileInputStream inputStream = new FileInputStream(context.getExternalFilesDir("")+"/"+filePath);
            try {

                xmlPullParser.setInput(inputStream, "UTF-8");

                String elementName = "";
                int eventType;

                ControllerFacade.StripInfo tempStripInfo = null;
                ControllerFacade.StripInfo tempSubStripInfo = null;
                ArrayList<ControllerFacade.StripInfo> tempSubStripInfoList = null;
                // True between a GroupStrip start and its end tag. It decides whether Strip tags
                // and value tags fill the current sub-strip or a top-level strip.
                boolean isGroup = false;

                for (eventType = xmlPullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlPullParser.next()) {
                    switch(eventType)
                    {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            String startTagName = xmlPullParser.getName();
                            // Strip and GroupStrip start tags do not change elementName; only leaf
                            // tags become the element whose text is read next.
                            if(startTagName.equals("Strip"))
                            {
                                if(isGroup)
                                {
                                    tempSubStripInfo = new ControllerFacade.StripInfo();
                                    tempSubStripInfo.stripType = StripType.EStripTypeChannel;
                                    tempStripInfo.name ="";
                                }
                                else
                                {
                                    tempStripInfo = new ControllerFacade.StripInfo();
                                    tempStripInfo.stripType = StripType.EStripTypeChannel;
                                }
                            }
                            else if(startTagName.equals("GroupStrip"))
                            {
                                // A new group and an empty sub-strip list start here; the group
                                // reaches the facade only at its end tag.
                                isGroup = true;
                                tempStripInfo = new ControllerFacade.StripInfo();
                                tempSubStripInfoList = new ArrayList<ControllerFacade.StripInfo>();
                                tempStripInfo.stripType = StripType.EStripTypeGroup;
                            }
                            else
                            {
                                // Root, version and Model tags also land here, but their text
                                // matches no case below and is ignored.
                                elementName = startTagName;
                            }
                            break;
                        // Whitespace between tags also arrives as TEXT; because end tags clear
                        // elementName, such text falls through to default.
                        case XmlPullParser.TEXT:
                            String value = xmlPullParser.getText();
                            if(isGroup)
                            {
                                switch (elementName) {
                                    case "StripName":
                                        tempStripInfo.name = value;
                                        break;
                                    case "StripColor":
                                        // Integer.valueOf throws on non-numeric text; the outer
                                        // catch then returns Failed, keeping strips already added.
                                        tempStripInfo.stripColor = StripColor.fromColorId(Integer.valueOf(value));
                                        break;
                                    case "StripInstIconNo":
                                        tempStripInfo.iconType = ChannelIcon.fromIconType(Integer.valueOf(value));
                                        break;
                                    case "ChannelNo":
                                        tempSubStripInfo.channelNo = Integer.valueOf(value);
                                        break;
                                    case "ChannelType":
                                        // An ordinal past the end of ChannelType throws, which
                                        // also ends the load with Failed.
                                        tempSubStripInfo.channelType = ChannelType.values()[Integer.valueOf(value)];
                                        break;
                                    case "StripID":
                                        tempSubStripInfo.stripId = value;
                                        break;
                                    case "StereoStrip":
                                        // Only the exact text "true" marks a stereo strip;
                                        // anything else gives false.
                                        tempSubStripInfo.isStereo = value.equals("true");
                                        break;
                                    default:
                                        break;
                                }
                            }
                            else
                            {
                                switch (elementName) {
                                    case "ChannelNo":
                                        tempStripInfo.channelNo = Integer.valueOf(value);
                                        break;
                                    case "ChannelType":
                                        tempStripInfo.channelType = ChannelType.values()[Integer.valueOf(value)];
                                        break;
                                    case "StripID":
                                        tempStripInfo.stripId = value;
                                        break;
                                    case "StereoStrip":
                                        tempStripInfo.isStereo = value.equals("true");
                                        break;
                                    default:
                                        break;
                                }
                            }


                            break;
                        case XmlPullParser.END_TAG:
                            String endTagName = xmlPullParser.getName();
                            switch(endTagName)
                            {
                            case "GroupStrip":
                                isGroup = false;
                                // The sub-strips are copied into the group's array before the
                                // group is added, so it arrives complete with its name, color and
                                // icon.
                                tempStripInfo.subStrips = tempSubStripInfoList.toArray(new ControllerFacade.StripInfo[tempSubStripInfoList.size()]);
                                ControllerFacade.getInstance().addStripInfo(tempStripInfo);
                                break;
                            case "Strip":
                                if(isGroup)
                                {
                                    tempSubStripInfoList.add(tempSubStripInfo);
                                }
                                else
                                {
                                    // A top-level strip is added only once its end tag is read,
                                    // after all its value tags.
                                    ControllerFacade.getInstance().addStripInfo(tempStripInfo);
                                }
                                break;
                            default:
                                // Clearing the name at every other end tag keeps the text after
                                // that tag from being assigned to it.
                                elementName = "";
                            }
                        break;
                        case XmlPullParser.END_DOCUMENT:
                            break;
                    }
                }
                // Set only when the loop reaches END_DOCUMENT without an exception.
                ret = XmlResult.XMLError_OK;
            } catch (Throwable e) {
                try {
                    inputStream.close();
                } catch (Throwable e2) {
                    e.addSuppressed(e2);
                }
                throw e;
            }
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("XMLManager", "Failed");
        }

        return ret;
    }
}
