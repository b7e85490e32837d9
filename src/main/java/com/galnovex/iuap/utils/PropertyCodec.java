/*
 * Reversibly encodes configuration property values such as passwords: encryptPwd compresses the
 * UTF-8 text with Deflate and Base64-encodes the result, and decryptPwd Base64-decodes it and
 * inflates it back. Both are stateless static helpers that create and release their own zlib
 * instance per call. On an encoding failure each returns its input unchanged, so decrypting a
 * value that was never encoded can fall back to the original string. main offers a console loop
 * for producing or checking encoded values by hand.
 */
package com.galnovex.iuap.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于配置项属性值加密
 *
 */
public class PropertyCodec {

    private static final Logger logger = LoggerFactory.getLogger(PropertyCodec.class);
    /**
     * 解密文本密码
     *
     * @param propVal
     * @return
     */
    public static String decryptPwd(String propVal){
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Inflater decompressor = new Inflater();
        try {
            byte[] data = Base64.decodeBase64(propVal);
            // Decompress the bytes
            decompressor.setInput(data);
            // Decompress the data
            byte[] buf = new byte[1024];

            // Drains the output in 1024-byte chunks until the end of the compressed stream is
            // reached.
            while (!decompressor.finished()) {
                int count = decompressor.inflate(buf);
                // A zero-byte step that still needs input before the stream ends means the data
                // was truncated; throwing here stops an endless loop and routes to the fallback
                // below.
                if (0 == count && decompressor.needsInput() && !decompressor.finished()) {
                    throw new DataFormatException("Incomplete data");
                }
                bos.write(buf, 0, count);
            }

            byte[] result = bos.toByteArray();
            return new String(result, StandardCharsets.UTF_8);
        }catch(DataFormatException e){
            logger.error("Fail to decrypt data,will return origin data",e);
            // Values that fail to inflate are returned as given, so unencoded values remain usable
            // as they are.
            return propVal;
        } finally {
            // Releases the inflater's native memory on every path, including the early return from
            // the catch block.
            decompressor.end();
        }
    }

    /**
     * 加密明文密码
     *
     * @param propVal
     * @return
     */
    public static String encryptPwd(String propVal) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Deflater compressor = new Deflater();
        try {
            compressor.setLevel(Deflater.DEFAULT_COMPRESSION);
            byte[] input = propVal.getBytes("UTF-8");
            compressor.setInput(input, 0, input.length);
            // finish() marks the input as complete, so deflate flushes everything and finished()
            // eventually turns true, ending the loop below.
            compressor.finish();

            // Compress the data
            byte[] buf = new byte[1024];

            while (!compressor.finished()) {
                int count = compressor.deflate(buf);
                bos.write(buf, 0, count);
            }

            byte[] data = bos.toByteArray();

            // Base64 makes the compressed bytes storable as text; decryptPwd reverses both steps.
            return Base64.encodeBase64String(data);
        }catch(UnsupportedEncodingException e){
            logger.error("Fail to encrypt data,will return origin data",e);
            return propVal;
        } finally {
            compressor.end();
        }

    }

    /**
     * Reads an operation code line, then a text line, from standard input and logs the result; end
     * of input at the operation prompt exits, and any code other than 1 or 2 prompts again.
     */
    public static void main(String args[]) throws IOException{
        logger.info("Please choose operation: 1:encrypt,2:decrypt");
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        while(true) {
            String operation = reader.readLine();
            if (null == operation) {
                return;
            }
            String text;
            if ("1".equals(operation)) {
                logger.info("you choose encrypt operation,please input the text:");
                text = reader.readLine();
                logger.info(PropertyCodec.encryptPwd(text));
            } else if ("2".equals(operation)) {
                logger.info("you choose decrypt operation,please input the text:");
                text = reader.readLine();
                logger.info(PropertyCodec.decryptPwd(text));
            } else {
                logger.info("illegal operation type,please input again.");
            }
            logger.info("Please choose operation: 1:encrypt,2:decrypt");
        }
    }
}
