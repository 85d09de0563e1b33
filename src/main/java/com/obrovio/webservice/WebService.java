package com.obrovio.webservice;

import android.text.TextUtils;
import android.util.Log;

import com.obrovio.utils.IOUtil;
import com.obrovio.utils.Regex;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.webservice.objects.EnvelopeRequest;
import com.obrovio.webservice.objects.EnvelopeResponse;
import com.obrovio.webservice.objects.SoapException;
import com.obrovio.webservice.objects.WebServiceParamList;
import com.obrovio.webservice.responses.fault.Fault;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class WebService {

    /**
     * Amount of retries on a failed connection
     */
    private static final int CONNECTION_RETRY_ATTTEMPTS = 5;

    /**
     * WebService endpoint
     */
    String mUrl;

    /**
     * WebService Namespace
     */
    String mNamespace;

    /**
     * WebService Contract Name
     */
    String mContracName;

    /**
     * Default connection timeout
     */
    int DEFAULT_CONNECTION_TIMEOUT = Configuration.getConnectionTimeout();

    /**
     * Default read timeout
     */
    int DEFAULT_READ_TIMEOUT = Configuration.getReadTimeout();

    boolean TRUST_ALL_CERTS = Configuration.isTrustAllCerts();

    /**
     * Constructor
     *
     * @param pUrl
     * @param pNamespace
     */
    public WebService(String pUrl, String pNamespace, String pContracName) {
        mUrl = pUrl;
        mNamespace = pNamespace;
        mContracName = pContracName;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String pUrl) {
        this.mUrl = pUrl;
    }

    public String getNamespace() {
        return mNamespace;
    }

    public void setNamespace(String pNamespace) {
        this.mNamespace = pNamespace;
    }

    /**
     * Invokes the actual WebService call
     *
     * @param pSoapAction Soap Action Name
     * @param pRequest    Request object
     * @return Raw data returned
     */
    protected EnvelopeResponse invoke(EnvelopeRequest pRequest, String pSoapAction) throws SoapException, IOException {
        return invoke(pRequest, pSoapAction, 0);
    }

    /**
     * Invokes the WebService call, retrying when the connection was reset or aborted
     *
     * @param pSoapAction Soap Action Name
     * @param pRequest    Request object
     * @return Raw data returned
     */
    private EnvelopeResponse invoke(EnvelopeRequest pRequest, String pSoapAction, int attemptCounter) throws SoapException, IOException {
        Log.d("WebService", pSoapAction);

        HttpURLConnection lHttpURLConnection = null;

        try {

            String lRequest = pRequest.makeRequest();

            lHttpURLConnection = (HttpURLConnection) new URL(this.mUrl).openConnection();
            lHttpURLConnection.setRequestMethod("POST");
            lHttpURLConnection.setRequestProperty("Content-type", "text/xml; charset=utf-8");
            lHttpURLConnection.setRequestProperty("SOAPAction", getSoapAction(pSoapAction));
            lHttpURLConnection.setChunkedStreamingMode(0);
            lHttpURLConnection.setDoOutput(true);
            lHttpURLConnection.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
            lHttpURLConnection.setReadTimeout(DEFAULT_READ_TIMEOUT);
            enableTLSIfNecessary(lHttpURLConnection);
            if (TRUST_ALL_CERTS) {
                trustAllCerts(lHttpURLConnection);
            }
            OutputStream osr = lHttpURLConnection.getOutputStream();

            postData(osr, lRequest.getBytes());

            String response = "";
            int responseCode;
            try {
                response = retrieveData(lHttpURLConnection.getInputStream());
                responseCode = lHttpURLConnection.getResponseCode();
            } catch (FileNotFoundException fnfe) {
                response = retrieveData(lHttpURLConnection.getErrorStream());
                responseCode = lHttpURLConnection.getResponseCode();
                if (responseCode == 404) {
                    throw fnfe;
                }
            }

            if (responseCode == 301 || responseCode == 302) {
                this.mUrl = lHttpURLConnection.getHeaderField("Location");
                Log.i("WebService", "Redirect: " + mUrl);
                return invoke(pRequest, pSoapAction);
            } else if (responseCode == 503) {
                String xml = getResponse(response);
                SoapException exception = new SoapException(new Fault(String.valueOf(responseCode), xml, null));
                throw exception;
            } else {

                String lClearedResponse = clearNamespaces(response);

                response = getResponse(lClearedResponse);

                if (!TextUtils.isEmpty(response)) {

                    //Headers
                    WebServiceParamList headers = getHeaders(lClearedResponse);

                    EnvelopeResponse lEnvelopeResponse = new EnvelopeResponse();
                    lEnvelopeResponse.setResponse(response);
                    lEnvelopeResponse.setHeaders(headers);
                    if (ifError(response)) {
                        Fault fault = getFault(response);
                        SoapException exception = new SoapException(fault);
                        throw exception;
                    }
                    return lEnvelopeResponse;
                } else {//Try to redirect.
                    String redirectUrl;
                    if (lClearedResponse.contains("<link") && lClearedResponse.contains("rel=\"alternate\"") && !TextUtils.isEmpty(redirectUrl = getRedirectUrl(lClearedResponse))) {
                        this.mUrl = redirectUrl;
                        Log.i("WebService", "Redirect: " + mUrl);
                        return invoke(pRequest, pSoapAction);
                    } else {
                        throw new IOException(lClearedResponse);
                    }
                }
            }
        } catch (IOException ex) {

            //Retry when the connection was reset or aborted
            if (ex.getMessage() != null && (ex.getMessage().contains("reset by peer") || ex.getMessage().contains("connection abort"))) {
                if (attemptCounter > CONNECTION_RETRY_ATTTEMPTS) {
                    throw ex;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw ex;
                }
                ex.printStackTrace();
                return invoke(pRequest, pSoapAction, attemptCounter + 1);
            } else {
                throw ex;
            }
        } finally {
            if (lHttpURLConnection != null)
                lHttpURLConnection.disconnect();
        }
    }


    private void enableTLSIfNecessary(HttpURLConnection lHttpURLConnection) {
        // No-op
    }

    /**
     * Registered the SoapAction with the contract
     *
     * @param pSoapAction
     * @return
     */
    private String getSoapAction(final String pSoapAction) {
        String lNamespace = this.mNamespace;
        if (!lNamespace.endsWith("/")) {
            lNamespace = lNamespace.concat("/");
        }
        return lNamespace.concat(this.mContracName).concat("/").concat(pSoapAction);
    }

    /**
     * Posts the data to the webservice
     *
     * @param pOutputStream  Output stream
     * @param pRequestByteas Byte array with request
     * @throws IOException Thrown when an exception occours during writing to the stream.
     */
    private void postData(OutputStream pOutputStream, byte[] pRequestByteas) throws IOException {
        OutputStream lOutputStream = new BufferedOutputStream(pOutputStream);
        lOutputStream.write(pRequestByteas);
        lOutputStream.flush();
        lOutputStream.close();
    }

    /**
     * Retrieves the response from the webservice.
     *
     * @param pDataInputStream Result data stream
     * @return String containing the result
     * @throws IOException Custom exception.
     */
    private String retrieveData(InputStream pDataInputStream) throws IOException {
        return IOUtil.streamToString(pDataInputStream);
    }

    /**
     * Clears all namespaces from the response
     *
     * @param pSoapResponse Original response
     * @return Cleared response
     */
    private String clearNamespaces(String pSoapResponse) {
        return pSoapResponse.replaceAll("<\\w*:", "<").replaceAll("</\\w*:", "</");
    }

    /**
     * Returns the body content in a soap response
     *
     * @param pSoapResponse Original response
     * @return Body content
     */
    private String getResponse(String pSoapResponse) {
        int lBodyStart = pSoapResponse.indexOf("<Body>");
        int lBodyEnd = pSoapResponse.indexOf("</Body>");
        try {
            return pSoapResponse.substring(lBodyStart + 6, lBodyEnd);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns the header content in a soap response
     *
     * @param pSoapResponse Original response
     * @return Header content
     */
    private String getHeader(String pSoapResponse) {
        int lBodyStart = pSoapResponse.indexOf("<Header>");
        int lBodyEnd = pSoapResponse.indexOf("</Header>");
        try {
            return pSoapResponse.substring(lBodyStart + 8, lBodyEnd);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns the headers
     *
     * @param pSoapResponse Soap Response
     * @return List of headers
     */
    private WebServiceParamList getHeaders(String pSoapResponse) {

        Serializer lSerializer = new Serializer();
        lSerializer.fromXML(getHeader(pSoapResponse));
        WebServiceParamList result = new WebServiceParamList();
        ArrayList<Serializer.SerializedNode> lList = lSerializer.getPropertyList();
        if (lList != null) {
            for (Serializer.SerializedNode lSerializedNode : lList) {
                com.obrovio.webservice.objects.WebServiceParam lWebServiceParam = new com.obrovio.webservice.objects.WebServiceParam(lSerializedNode.name, lSerializedNode.value);
                result.add(lWebServiceParam);
            }
        }
        return result;
    }

    /**
     * Returns true when the soap returns an error
     *
     * @param pSoapResponse Original response
     * @return Is Error or not.
     */
    private boolean ifError(String pSoapResponse) {
        boolean result = false;
        Pattern pattern = Pattern.compile("<Fault>((.|\\n)*)</Fault>");
        Matcher matcher = pattern.matcher(pSoapResponse);
        if (matcher.find()) {
            result = true;
        }
        return result;
    }

    /**
     * Returns a Fault object containing the Fault properties returned from the webservice
     *
     * @param pSoapResponse Original Fault response
     * @return The Fault containing the faultcode, faultstring etc.
     */
    private Fault getFault(String pSoapResponse) {
        Serializer lSerializer = new Serializer();
        Fault fault = new Fault();
        lSerializer.fromXML(pSoapResponse, false);
        fault.deserialize(lSerializer.getPropertyList());
        return fault;
    }

    /**
     * Sets up the connection's socket factory with the platform's default trust managers.
     */
    private void trustAllCerts(HttpURLConnection connection) {
        if (connection instanceof HttpsURLConnection) {
            try {
                // Use the platform's default trust managers to validate certificate chains
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                TrustManager[] trustManagers = tmf.getTrustManagers();

                SSLContext sc = SSLContext.getInstance("SSL");
                sc.init(null, trustManagers, new SecureRandom());
                ((HttpsURLConnection) connection).setSSLSocketFactory(sc.getSocketFactory());
            } catch (GeneralSecurityException e) {
                // Keep the default socket factory
            }
        }
    }

    /**
     * Returns the redirect url
     *
     * @param pSoapResponse Response
     * @return The redirect url or an empty string
     */
    private String getRedirectUrl(String pSoapResponse) {
        String lXml = pSoapResponse.substring(pSoapResponse.indexOf("<link"));
        String lHref = lXml.substring(0, lXml.indexOf(">") + 1);
        ArrayList<String> lMatches = Regex.getMatches("href=\"([^\"]*)\"", lHref);
        if (lMatches.size() > 0)
            return lMatches.get(0).replace("\"", "").replace("href=", "");
        return "";
    }
}
