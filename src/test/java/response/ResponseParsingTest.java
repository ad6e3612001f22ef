/*
 * Feeds literal XML strings to three response classes through setResponse and parse, then reads
 * the results through their getters. Direct children of datas become named fields, each data
 * element becomes one LocationInfo, and the cases checked show a different root raising
 * XmlParseException while malformed XML raises the parser's SAXException.
 */
package response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.xml.sax.SAXException;

import app.location.LocationInfo;
import app.xml.XmlParseException;

/** The two reply shapes XmlMapParser reads, through the response classes that use it, and its errors. */
public class ResponseParsingTest {

    @Test
    public void flatReplyFillsEveryField() throws Exception {
        ToolbarResponse reply = new ToolbarResponse();
        // This reply carries an XML declaration and the one at 531 does not; both must parse.
        reply.setResponse("<?xml version=\"1.0\" encoding=\"UTF-8\"?><datas><retcode>1</retcode><seq>42</seq>"
                + "<title>공지</title><contents>점검 안내</contents><url>notice/42</url></datas>");
        reply.parse();

        assertEquals("1", reply.getRetcode());
        assertEquals("42", reply.getSeq());
        // Korean text must come back unchanged.
        assertEquals("공지", reply.getTitle());
        assertEquals("notice/42", reply.getUrl());
    }

    @Test
    public void dataRowsBecomeOneEntryEach() throws Exception {
        LocationListResponse reply = new LocationListResponse();
        reply.setResponse("<datas><data><location_id>11</location_id><location_nm>서울특별시 종로구</location_nm>"
                + "<sido>서울특별시</sido><gugun>종로구</gugun></data>"
                + "<data><location_id>26</location_id><sido>부산광역시</sido></data></datas>");
        reply.parse();

        List<?> locations = reply.getLocations();
        // Each of the two data elements becomes its own entry, in document order.
        assertEquals(2, locations.size());
        LocationInfo first = (LocationInfo) locations.get(0);
        assertEquals("11", first.getId());
        assertEquals("종로구", first.getGugun());
        // The XML has no interest element, yet a parsed row reports isInterest as true.
        assertTrue(first.isInterest());
        // The second row has no location_nm or gugun element and is still parsed.
        assertEquals("부산광역시", ((LocationInfo) locations.get(1)).getSido());
    }

    @Test
    public void replyWithoutDatasOrBrokenXmlIsRefused() {
        RetcodeResponse noDatas = new RetcodeResponse();
        // The XML is well formed but its root is result rather than datas.
        noDatas.setResponse("<result><retcode>1</retcode></result>");
        assertThrows(XmlParseException.class, noDatas::parse);

        RetcodeResponse broken = new RetcodeResponse();
        // retcode is never closed, so parsing fails inside the XML parser itself.
        broken.setResponse("<datas><retcode>1</datas>");
        assertThrows(SAXException.class, broken::parse);
    }
}
