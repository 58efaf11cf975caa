package cfca.paperless.httpframework.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cfca.paperless.httpframework.bean.RequestStreamVO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class HttpIOUtilsTest {

    @Test
    public void lengthAndValueReadBack() throws Exception {
        byte[] data = "hello".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        HttpIOUtils.sendLengthAndValue(out, data);
        assertEquals("0000005hello", new String(out.toByteArray(), StandardCharsets.UTF_8));

        RequestStreamVO vo = HttpIOUtils.parseRequestStream(new ByteArrayInputStream(out.toByteArray()), "UTF-8");
        assertTrue(vo.isParse());
        assertEquals(5, vo.getRequestDataLength());
        assertArrayEquals(data, vo.getRequestData());
    }
}
