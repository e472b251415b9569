/*
 * Blocking helpers that fetch a URL over a plain URLConnection and return the body either as one
 * string or as a parsed DOM Document. Each returns null after any failure and logs it, so callers
 * must check for null. Both hold the calling thread until the read or parse finishes.
 */
package com.cyvivik.WhatsForDinner.support;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

////////////////////////////////////////////////////////////
/**
 * Net class
 */
public class Net
{
    ////////////////////////////////////////////////////////////

    public static String downloadString(String urlString)
    {
        String             result = null;
        InputStream        is = null;
        BufferedReader     in;
        StringBuffer       buf;
        String             line;

        try
        {
            URL           aURL = new URL(urlString);
            // openConnection picks the protocol handler from the URL; a malformed string throws
            // earlier, at new URL, and lands in the catch.
            URLConnection conn = aURL.openConnection();

            conn.connect();

            is = conn.getInputStream();

            in = new BufferedReader(new InputStreamReader(is));
            buf = new StringBuffer();

            // The reader decodes with the platform default charset, and readLine drops line
            // terminators, so "a\nb" comes back as "ab".
            while((line = in.readLine()) != null)
            {
                buf.append(line);
            }

            result = buf.toString();
        }
        catch(Exception x)
        {
            // Any exception, including a failed connection or read, yields null.
            Log.e("Net.downloadURL", "Problem downloading a BOOK", x);
            result = null;
        }
        finally
        {
            try
            {
                // Closing in finally runs on both success and failure; an exception from close is
                // only logged.
                is.close();
            }
            catch(Exception x)
            {
                Log.e("Net.downloadURL", "Problem closing steams", x);
            }
        }

        return result;
    }

    ////////////////////////////////////////////////////////////

    public static Document downloadDocument(String urlString)
    {
        Document     result = null;
        InputStream  is = null;

        try
        {
            URL                     aURL = new URL(urlString);
            URLConnection           conn = aURL.openConnection();

            conn.connect();

            is = conn.getInputStream();

            // A fresh factory is made per call, so feature settings do not carry over between
            // downloads.
            DocumentBuilderFactory  factory = DocumentBuilderFactory.newInstance();

            // keep remote documents from pulling in external entities or DTDs;
            // parsers that don't know a feature are left as they are
            String[] disabledFeatures = {
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd"
            };

            for(String feature : disabledFeatures)
            {
                try
                {
                    factory.setFeature(feature, false);
                }
                catch(Exception ignored)
                {
                }
            }

            DocumentBuilder         builder = factory.newDocumentBuilder();
            
            
            // Parsing reads straight from the stream; a malformed document throws and the method
            // returns null.
            result = builder.parse(is);
        }
        catch(Exception x)
        {
            result = null;
            Log.e("Net.downloadURL", "Problem downloading a BOOK", x);
        }
        finally
        {
            try
            {
                is.close();
            }
            catch(Exception x)
            {
                Log.e("Net.downloadURL", "Problem closing steams", x);
            }
        }

        return result;
    }
}

////////////////////////////////////////////////////////////
