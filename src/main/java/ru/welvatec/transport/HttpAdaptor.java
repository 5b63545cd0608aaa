/*
 * Base class for clients that send GET or POST requests through one lazily created Apache
 * HttpClient and convert the response body into a type chosen by the caller. Each request copies
 * the status line, the Content-Type, its charset and the whole body inside the response block, and
 * traces them if trace logging is on. It then runs an overridable status check, and finally
 * unmarshallXmlOrString converts the body. The res argument works as a type token: its runtime
 * class selects the JAXB context or the String branch.
 */
package ru.welvatec.transport;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.FormattedMessage;

import ru.welvatec.exceptions.HttpExchangeException;

public abstract class HttpAdaptor {

	private static final String USER_AGENT = "Mozilla/5.0";
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Created on the first getHttpClient call and then reused by every request made through this
	 * instance.
	 */
	private CloseableHttpClient httpClient = null;

	/**
	 * res must be non-null because its class decides the conversion. Each failure ends in
	 * HttpExchangeException: an I/O error, a status that checkGetStatus rejects, a missing body,
	 * or an unsupported media type.
	 */
	@SuppressWarnings("unchecked")
	public <T> T doHttpGet(T res, String uri) throws HttpExchangeException {
		LOGGER.traceEntry("::doHttpGet::>>>{}", uri);
		String respContentType = "";
		// Used when the Content-Type has no charset parameter (see charsetOf).
		String respEncoding = "UTF-8";

		HttpGet httpGet = new HttpGet(uri);
		httpGet.addHeader("User-Agent", USER_AGENT);

		byte[] respContent = null;
		StatusLine respStatus;
		// The body is copied to a byte array inside this block because closing the response
		// releases its stream and connection.
		try (CloseableHttpResponse response = getHttpClient().execute(httpGet)) {
			respStatus = response.getStatusLine();
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				if (entity.getContentType() != null) {
					respContentType = entity.getContentType().getValue();
				}
				respEncoding = charsetOf(entity, respEncoding);
				// An empty body gives a zero-length array, not null, so only a response without an
				// entity reaches the empty-response error.
				respContent = readInputStream2ByteAray(entity.getContent());
			}
		} catch (IOException ex) {
			throw new HttpExchangeException("Ошибка отправки запроса: " + ex.getMessage(), ex);
		}
		    // If the server names a charset that the JVM does not know, the body is logged as a
		    // byte list at warn level instead.
		    if (LOGGER.isTraceEnabled()) { // если не TraceEnabled, то формировать лог бессмысленно
    			if (respContent == null) {
    				LOGGER.trace("... получен ответ: Status='{}' ", respStatus);
    			} else {
    				try {
    					LOGGER.trace("... получен ответ: Status='{}' ContentType='{}' Encoding='{}'\nBODY=[[{}]]", respStatus,
    							respContentType, respEncoding, new String(respContent, respEncoding));
    				} catch (UnsupportedEncodingException ex) {
    					LOGGER.warn(new FormattedMessage("... получен ответ: Status='{}' ContentType='{}' Encoding='{}'\nBODY=[[{}]]", respStatus,
    							respContentType, respEncoding, Arrays.toString(respContent)), ex);
    				}
    			}
		    }
		// The status is checked after logging, so a rejected response is still traced together
		// with its body.
		checkGetStatus(respStatus);
		return unmarshallXmlOrString(respContent, respContentType, res, respEncoding);
	}

	/**
	 * The media type is the part before any ';', so 'application/xml; charset=UTF-8' gives
	 * 'application/xml'. Matching is exact and case-sensitive, so 'text/xml' or an absent header
	 * (empty type) reaches the error branch. The text/plain branch also needs res to be a String;
	 * otherwise the body is reported as unexpected.
	 */
	@SuppressWarnings("unchecked")
	private <T> T unmarshallXmlOrString(byte[] respContent, String respContentType, T res, String respEncoding)
			throws HttpExchangeException {
		//Разбираем ответ
		if (respContent == null) {
			throw new HttpExchangeException("Получен пустой ответ");
		} else {
			String type = respContentType.split(";")[0];
			if ("application/xml".equals(type)) {
				try {
					res = unmarshalResponse(res, respContent, respEncoding);
				} catch (UnsupportedEncodingException ex) {
					throw new HttpExchangeException(ex);
				}
			} else if (res.getClass().equals(String.class) && "text/plain".equals(type)) {
				try {
					res = (T) new String(respContent, respEncoding);
				} catch (UnsupportedEncodingException ex) {
					throw new HttpExchangeException("Неизвестная кодировка ответа: " + respEncoding, ex);
				}
			} else {
				try {
					throw new HttpExchangeException("Неожиданный формат ответа: >>>>" + new String(respContent, respEncoding) + "<<<<");
				} catch (UnsupportedEncodingException ex) {
					throw new HttpExchangeException("Неизвестная кодировка ответа " + respEncoding, ex);
				}
			}
		}
		return res;
	}

	public <T> T doHttpPost(T res, String uri, ContentType contentType, InputStream is) throws HttpExchangeException {
		return doHttpPost(res, uri, contentType, is, StandardCharsets.UTF_8.toString());
	}
	/**
	 * reqEncoding only decodes the request body for the trace log; the bytes are sent unchanged
	 * under contentType.
	 */
	public <T> T doHttpPost(T res, String uri, ContentType contentType, InputStream is, String reqEncoding) throws HttpExchangeException {
	    //InputStream is - одноразовый, пришлось читать заранее
	    if (LOGGER.isTraceEnabled()) { //если это действительно нужно
            try {
                LOGGER.traceEntry("::doHttpPost::>>>{}", uri);
                // The stream can be read only once, so it is drained and replaced by a
                // ByteArrayInputStream, letting the same bytes be both logged and sent. If reading
                // fails, the exception is only logged and the request goes on with the original
                // stream.
                byte[] reqBody = readInputStream2ByteAray(is);
                is = new ByteArrayInputStream(reqBody);
                LOGGER.trace("... тело запроса ContentType='{}'\nBODY=[[{}]]", contentType, new String(reqBody, reqEncoding));
            } catch (IOException ex) {
                LOGGER.catching(ex); //если прочитать поток не удалось, то само собой попытка отправить http запрос тоже не может завершиться успехом
            }
	    }
		String respContentType = "";
		String respEncoding = "UTF-8";
		HttpPost postRequest = new HttpPost(uri);
		postRequest.addHeader("User-Agent", USER_AGENT);

		byte[] respContent = null;
		// An entity built this way has unknown length (-1), so HttpClient streams the body instead
		// of sending a fixed Content-Length.
		InputStreamEntity input = new InputStreamEntity(is, contentType);
		postRequest.setEntity(input);
		StatusLine respStatus;
		try (CloseableHttpResponse response = getHttpClient().execute(postRequest)) {
			respStatus = response.getStatusLine();
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				if (entity.getContentType() != null) {
					respContentType = entity.getContentType().getValue();
				}
				respEncoding = charsetOf(entity, respEncoding);
				respContent = readInputStream2ByteAray(entity.getContent());
			}
		} catch (IOException ex) {
			throw new HttpExchangeException("Ошибка отправки запроса: " + ex.getMessage(), ex);
		}
		if (LOGGER.isTraceEnabled()) { // если не TraceEnabled, то формировать лог бессмысленно
		    if (respContent == null) {
                LOGGER.trace("... получен ответ: Status='{}' ", respStatus);
            } else {
                try {
                    LOGGER.trace("... получен ответ: Status='{}' ContentType='{}' Encoding='{}'\nBODY=[[{}]]", respStatus,
                            respContentType, respEncoding, new String(respContent, respEncoding));
                } catch (UnsupportedEncodingException ex) {
                    LOGGER.warn(new FormattedMessage("... получен ответ: Status='{}' ContentType='{}' Encoding='{}'\nBODY=[[{}]]", respStatus,
                            respContentType, respEncoding, Arrays.toString(respContent)), ex);
                }
            }
		}
		checkPostStatus(respStatus);
		return unmarshallXmlOrString(respContent, respContentType, res, respEncoding);
	}

	/**
	 * Кодировка текста ответа: параметр charset заголовка Content-Type, а без него defaultEncoding.
	 */
	private static String charsetOf(HttpEntity entity, String defaultEncoding) {
		// getLenient returns null when the header is absent or unparsable, which leads to
		// defaultEncoding. For 'text/plain; charset=windows-1251' the result is 'windows-1251'.
		ContentType type = ContentType.getLenient(entity);
		String charset = (type == null) ? null : type.getParameter("charset");
		return (charset == null) ? defaultEncoding : charset;
	}

	/**
	 * Проверка по умолчанию: 200
	 */
	protected void checkGetStatus(StatusLine respStatus) throws HttpExchangeException {
		checkStatus(respStatus, HttpStatus.SC_OK);
	}

	/**
	 * Проверка по умолчанию: 200
	 */
	protected void checkPostStatus(StatusLine respStatus) throws HttpExchangeException {
		checkStatus(respStatus, HttpStatus.SC_OK);
	}

	/**
	 * Throws with the whole status line, so the caller sees both code and reason. With okCode 200,
	 * a 201 or 204 is rejected too.
	 */
	protected void checkStatus(StatusLine respStatus, int okCode) throws HttpExchangeException {
		int status = respStatus.getStatusCode();
		if (status != okCode) {
			throw new HttpExchangeException(respStatus);
		}
	}

	/**
	 * A new JAXBContext is built on each call from the class of resp, so resp must be an instance
	 * of a JAXB-bound class. The parser takes the encoding from the XML bytes themselves, and
	 * respEncoding only renders the body in the error message.
	 */
	@SuppressWarnings("unchecked")
	private <T> T unmarshalResponse(T resp, byte[] response, String respEncoding) throws HttpExchangeException, UnsupportedEncodingException {
		try {
			JAXBContext jc = JAXBContext.newInstance(resp.getClass());
			Unmarshaller u = jc.createUnmarshaller();
			return (T) u.unmarshal(new ByteArrayInputStream(response));
		} catch (JAXBException e) {
			throw new HttpExchangeException("Неверный формата файла ответа: <<<=" + new String(response, respEncoding) + "=>>>", e);
		}
	}

	/**
	 * Reads to end of stream in 8192-byte chunks and does not close input.
	 */
	public static byte[] readInputStream2ByteAray(InputStream input) throws IOException {
		byte[] buffer = new byte[8192];
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
		return output.toByteArray();
	}

	protected CloseableHttpClient getHttpClient() {
	    if (httpClient == null) {
	        init();
	    }
	    return httpClient;
    }

    /**
     * Returns early if a client exists, so a repeated call never replaces the client in use.
     */
    protected void init() {
        if (httpClient != null) {
            return;
        }
        httpClient = HttpClients.createDefault();
    }
}
