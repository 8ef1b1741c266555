/*
 * Sends one JSON payload to the collector with an HTTP POST, or stores it on the device when it
 * can't be sent. save checks connectivity first. Offline, it writes a PyzeStorageEntity unless the
 * payload already came from disk. Online, it posts to PyzeRestAPI.getPyzeRestApiUrlClasses and
 * falls back to the same disk write on an error status. The result is a response with the status
 * and body, a response built with true when the data was stored, or null otherwise; URL and I/O
 * failures are rethrown via PyzeRestAPIResponse.getConnectionFailedException.
 */
package com.valravik.android.service.client;

import android.content.Context;

import com.valravik.android.PyzeMetrics;
import com.valravik.android.db.PyzeStorageEntity;
import com.valravik.android.service.PyzeException;
import com.valravik.android.service.PyzeRestAPI;
import com.valravik.android.service.PyzeRestAPIResponse;
import com.valravik.android.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PyzeNetworkManager
{

    private String className;
    private JSONObject jsonObject;
    /**
     * True when the payload was read back from storage; such payloads are never written again, so
     * a failed resend doesn't add a second stored entry.
     */
    private boolean mIsDataFromLocalDisk = false;
    private Context context;

    public PyzeNetworkManager(String className, JSONObject jsonObject, Context context, boolean mIsDataFromLocalDisk)
    {
        this.className = className;
        this.jsonObject = jsonObject;
        this.context = context;
        this.mIsDataFromLocalDisk = mIsDataFromLocalDisk;
    }

    public PyzeRestAPIResponse save() throws PyzeException
    {
        HttpURLConnection urlConnection = null;
        try
        {
            // Connectivity is checked before any connection is opened.
            if (!PyzeMetrics.haveNetworkConnection(context))
            {
                if (!mIsDataFromLocalDisk)
                {
                    //Write data to the phone's storage.
                    PyzeStorageEntity entity = new PyzeStorageEntity();
                    entity.setClassName(className);
                    // Stored pretty-printed with an indent of 2; the posted body is compact
                    // instead.
                    entity.setJsonData(jsonObject.toString(2));
                    entity.setTimestamp(System.currentTimeMillis());
                    // Tagged with SAVE's code 2.
                    entity.setType(PyzePost.OperationType.SAVE.getType());
                    PyzeStorageEntity.save(context, entity);
                    Log.d("PyzeServiceClient: File written to disk.");
                    return new PyzeRestAPIResponse(true);
                }
                else
                {
                    // Nothing is written, and save ends by returning null.
                    Log.d("PyzeServiceClient: Duplicate File write operation avoided.");
                }
            }
            else
            {

                URL url = new URL(PyzeRestAPI.getPyzeRestApiUrlClasses());
                urlConnection = (HttpURLConnection) url.openConnection();

                // The target class travels in header t, not in the body.
                urlConnection.addRequestProperty("t", className);
                urlConnection.addRequestProperty("Content-Type", "application/json");
                urlConnection.addRequestProperty("v", PyzeMetrics.getPyzeVersionHeader());
                //Updateing the jsonObject to include the API request time to the server.
                jsonObject.put("ase", Long.toString(System.currentTimeMillis()));

                // Must come before getOutputStream so a request body can be written;
                // HttpURLConnection then sends a POST.
                urlConnection.setDoOutput(true);

                PrintWriter writer = new PrintWriter(urlConnection.getOutputStream());
                writer.print(jsonObject.toString());
                writer.flush();
                writer.close();

                // The body must be fully written and closed before this reads the reply.
                int statusCode = urlConnection.getResponseCode();


                // Any status below 400 other than 0 or -1 counts as success, e.g. 201; 404 or 500
                // take the error branch.
                if (!checkResponseForError(statusCode))
                {
                    return new PyzeRestAPIResponse(statusCode, convertInputStreamToString(urlConnection.getInputStream()));
                }
                else
                {
                    if (!mIsDataFromLocalDisk)
                    {
                        //Write data to the phone's storage.
                        PyzeStorageEntity entity = new PyzeStorageEntity();
                        entity.setClassName(className);
                        // A failed live send is stored like the offline case, now including the
                        // ase field set above.
                        entity.setJsonData(jsonObject.toString(2));
                        entity.setTimestamp(System.currentTimeMillis());
                        entity.setType(PyzePost.OperationType.SAVE.getType());
                        PyzeStorageEntity.save(context, entity);
                        Log.d("PyzeServiceClient: File written to disk.");
                        Log.d("Connection to PyzeRestAPI servers failed, with status code: " + statusCode);
                        return new PyzeRestAPIResponse(true );
                    }
                }
            }
        }
        catch (JSONException e1)
        {
            // A JSON error is only logged, and save returns null.
            e1.printStackTrace();
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            // URL and I/O failures, including one from getResponseCode, reach the caller as an
            // exception and are not stored.
            throw PyzeRestAPIResponse.getConnectionFailedException(e);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw PyzeRestAPIResponse.getConnectionFailedException(e);
        }
        finally
        {
            if (urlConnection != null)
            {
                // Runs on every path, including returns and thrown exceptions.
                urlConnection.disconnect();
            }
        }
        return null;
    }

    private String convertInputStreamToString(InputStream inputStream) throws IOException
    {
        // Decodes with the platform default charset; readLine drops line terminators, so a
        // multi-line body is joined into one line.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while ((line = bufferedReader.readLine()) != null)
        {
			result += line;
		}
        if (inputStream != null)
        {
        	inputStream.close();
        }
        return result;
    }

    private boolean checkResponseForError(int statusCode)
    {
        // HttpURLConnection.getResponseCode returns -1 when the reply has no valid status line; 0
        // is treated as a failure as well.
        return (statusCode >= 400 || statusCode == 0 || statusCode == -1) ? true : false;
    }

}
