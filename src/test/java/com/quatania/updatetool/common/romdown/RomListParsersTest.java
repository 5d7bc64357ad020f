/*
 * Checks that the two catalog parsers fill RomInfo alike: SaxXML as a SAX handler over RomList
 * XML, and JsonParse over a JSON file on disk. Each ROM's getters are joined with "|" so that one
 * assertion compares every field.
 */
package com.quatania.updatetool.common.romdown;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

@RunWith(RobolectricTestRunner.class)
public class RomListParsersTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void saxReadsRomListXml() throws Exception {
		// The first Rom has every element; the second has only title, star, downCount and time,
		// and only those are asserted for it. The time includes a clock part and the introduction
		// holds an &amp; entity.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><RomList>"
				+ "<Rom><logoPath>http://catalog.example/a.png</logoPath><title>MIUI 精简版</title><star>4</star>"
				+ "<version>2.3</version><fileSize>150MB</fileSize><downCount>1200</downCount>"
				+ "<time>2013-05-01 12:00:00</time><introduction>快 &amp; 稳</introduction>"
				+ "<downPath>http://downloads.example/a.zip</downPath><author>lee</author></Rom>"
				+ "<Rom><title>CM10</title><star>5</star><downCount>7</downCount><time>2013-06-02</time></Rom></RomList>";
		SaxXML sax = new SaxXML();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// With namespace awareness on, the parser passes element names in the localName argument
		// of the handler's callbacks.
		factory.setNamespaceAware(true);
		// The parse runs the handler's callbacks to the end; the results are read from the handler
		// afterwards.
		factory.newSAXParser().parse(new InputSource(new StringReader(xml)), sax);
		RomInfo[] roms = sax.getListRomInfo();
		assertEquals(2, roms.length);
		RomInfo a = roms[0];
		// The star "4" reads as 4.0, the time "2013-05-01 12:00:00" keeps only its day
		// "2013-05-01", and &amp; comes back as "&".
		assertEquals("http://catalog.example/a.png|MIUI 精简版|4.0|2.3|150MB|1200|2013-05-01|快 & 稳|http://downloads.example/a.zip|lee",
				a.getLogoPath() + "|" + a.getTitle() + "|" + a.getStar() + "|" + a.getVersion() + "|" + a.getFileSize()
						+ "|" + a.getDownCount() + "|" + a.getDate() + "|" + a.getIntroduction() + "|" + a.getDownpath()
						+ "|" + a.getAuthor());
		assertEquals("CM10|5.0|7|2013-06-02", roms[1].getTitle() + "|" + roms[1].getStar() + "|"
				+ roms[1].getDownCount() + "|" + roms[1].getDate());
	}

	@Test
	public void jsonFileGivesRomsWithPicturesAndComments() throws Exception {
		// TemporaryFolder gives this test its own folder and deletes it afterwards.
		File file = dir.newFile("roms.json");
		// Written as explicit UTF-8 bytes so that the Chinese text decodes as expected.
		Files.write(file.toPath(), ("[{\"logoPath\":\"l.png\",\"title\":\"MIUI\",\"star\":4,\"version\":\"4.0\","
				+ "\"fileSize\":\"200MB\",\"downCount\":3,\"date\":\"2013-05-01 08:00\",\"introduction\":\"新\","
				+ "\"downPath\":\"http://downloads.example/m.zip\",\"author\":\"lee\",\"picturePath\":[\"p1.jpg\",\"p2.jpg\"],"
				+ "\"comments\":[{\"userLogoPath\":\"u.png\",\"userName\":\"王\",\"userStar\":\"3.5\","
				+ "\"userComments\":\"好用\",\"userDateTime\":\"2013-05-02 09:10\"}]}]").getBytes(StandardCharsets.UTF_8));
		List<RomInfo> roms = new JsonParse(file.getPath()).getListRomInfoTest();
		assertEquals(1, roms.size());
		RomInfo rom = roms.get(0);
		// The numeric star 4 becomes 4.0, the version string "4.0" is kept, and the date
		// "2013-05-01 08:00" is cut to its day.
		assertEquals("l.png|MIUI|4.0|4.0|200MB|3|2013-05-01|新|http://downloads.example/m.zip|lee",
				rom.getLogoPath() + "|" + rom.getTitle() + "|" + rom.getStar() + "|" + rom.getVersion() + "|"
						+ rom.getFileSize() + "|" + rom.getDownCount() + "|" + rom.getDate() + "|"
						+ rom.getIntroduction() + "|" + rom.getDownpath() + "|" + rom.getAuthor());
		assertArrayEquals(new String[] {"p1.jpg", "p2.jpg"}, rom.getPicturePath());
		// One picture entry per path in picturePath.
		assertEquals(2, rom.getPicture().length);
		Comments c = rom.getComments()[0];
		// Comment fields stay as given: userStar stays the string "3.5", and the full date and
		// time is kept, unlike the ROM's date.
		assertEquals("u.png|王|3.5|好用|2013-05-02 09:10", c.getUserLogoPath() + "|" + c.getUserName() + "|"
				+ c.getUserStar() + "|" + c.getUserComments() + "|" + c.getUserDateTime());
		// A file that does not exist gives an empty list rather than an exception.
		assertTrue(new JsonParse(new File(dir.getRoot(), "none.json").getPath()).getListRomInfoTest().isEmpty());
	}
}
