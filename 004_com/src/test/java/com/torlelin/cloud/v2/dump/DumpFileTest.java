package com.torlelin.cloud.v2.dump;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.cloud.v2.LiveDevice;
import com.torlelin.cloud.v2.pojo.Device;
import com.torlelin.cloud.v2.screen.DeviceConnection;
import com.torlelin.cloud.v2.screen.DeviceInfo;
import com.torlelin.cloud.v2.screen.DumpMode;
import com.torlelin.cloud.v2.screen.DumpResponse;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DumpFileTest {
    static final String TREE = "{\"class\":\"android.widget.FrameLayout\",\"package\":\"com.example\",\"x\":0,\"y\":0,\"width\":100,\"height\":200,"
            + "\"dumpElementType\":\"INSTRUMENTED\",\"children\":[{\"id\":\"ok\",\"class\":\"android.widget.Button\",\"text\":\"OK\","
            + "\"x\":10,\"y\":20,\"width\":30,\"height\":40,\"onScreen\":true,\"index\":3,\"alpha\":0.5,\"enabled\":true,\"bounds\":[10,20,40,60]}]}";
    static final String NON_INSTRUMENTED = "{\"dumpElementType\":\"NONINSTRUMENTED\",\"text\":\"OK\",\"x\":10,\"y\":20,\"width\":30,\"height\":40}";

    private static final BufferedImage IMAGE = new BufferedImage(100, 200, BufferedImage.TYPE_INT_RGB);

    private static DumpFile<BufferedImage> roundTrip(DumpFile<BufferedImage> file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        file.writeTo(out);
        return DumpFile.readFromStream(DumpFile.Format.IMAGE_IO, new ByteArrayInputStream(out.toByteArray()));
    }

    @Test
    void writesAndReadsADeviceDumpAsV2(@TempDir Path dir) throws Exception {
        try (LiveDevice live = new LiveDevice()) {
            DeviceConnection connection = live.open(1);
            BufferedImage frame = ImageIO.read(new ByteArrayInputStream(live.images.poll(10, TimeUnit.SECONDS)));
            DeviceInfo info = connection.waitForDeviceInfo();
            DumpResponse dump = connection.dump(5_000, DumpMode.BOTH);
            DumpMetadata metadata = new DumpMetadata(info.getOs(), info.getModel(), info.getUid(), info.getAgentVersion(), 42);

            File file = dir.resolve("device.dump").toFile();
            new DumpFile<>(metadata, DumpFile.Format.IMAGE_IO, frame, dump).writeTo(file);
            DumpFile<BufferedImage> read = DumpFile.read(DumpFile.Format.IMAGE_IO, file);

            assertEquals(DumpFile.Version.V2, read.getVersion());
            assertEquals(dump.getDefaultDump().toJSON(), read.getDump().toJSON());
            assertEquals(dump.getNonInstrumentedDump().toJSON(), read.getNonInstrumentedDump().toJSON());
            assertEquals("Pixel 6", read.getMetadata().getDeviceModel());
            assertEquals(42, read.getMetadata().getTimestamp());
            assertEquals(2400, read.getImage().getHeight());
            assertEquals(Device.OS.ANDROID, DumpFileUtils.getOs(read));
        }
    }

    @Test
    void keepsAttributeTypesThroughV1AndV0() throws Exception {
        DumpNode dump = DumpNode.parse(TREE);
        DumpFile<BufferedImage> v1 = roundTrip(new DumpFile<>(DumpFile.Format.IMAGE_IO, IMAGE, dump, DumpNode.parse(NON_INSTRUMENTED)));
        assertEquals(DumpFile.Version.V1, v1.getVersion());
        assertEquals(dump.toJSON(), v1.getDump().toJSON());
        assertEquals(DumpNode.parse(NON_INSTRUMENTED).toJSON(), v1.getNonInstrumentedDump().toJSON());
        assertNull(v1.getMetadata());
        DumpNode button = v1.getDump().getChildren().get(0);
        assertEquals(Long.valueOf(3), button.get("index"));
        assertEquals(Double.valueOf(0.5), button.get("alpha"));
        assertEquals(Boolean.TRUE, button.get("enabled"));
        assertSame(v1.getDump(), button.getParent());

        DumpFile<BufferedImage> v0 = roundTrip(new DumpFile<>(DumpFile.Version.V0, DumpFile.Format.IMAGE_IO, IMAGE, dump));
        assertEquals(DumpFile.Version.V0, v0.getVersion());
        assertEquals(dump.toJSON(), v0.getDump().toJSON());
        assertEquals(100, v0.getImage().getWidth());
    }

    @Test
    void refusesMalformedFiles() {
        assertThrows(DumpFormatException.class, () -> read("not a dump file"));
        assertThrows(DumpFormatException.class, () -> read("STADUMP\n\u0007"));
        assertThrows(DumpFormatException.class, () -> read("{\"text\":\"no separator\"}"));
        DumpFile<BufferedImage> empty = new DumpFile<>(DumpFile.Version.V0, DumpFile.Format.IMAGE_IO, IMAGE, DumpNode.parse("{}"));
        assertThrows(DumpFormatException.class, () -> empty.writeTo(new ByteArrayOutputStream()));
    }

    private static void read(String content) throws IOException {
        DumpFile.readFromStream(DumpFile.Format.IMAGE_IO, new ByteArrayInputStream(content.getBytes(StandardCharsets.ISO_8859_1)));
    }

    @Test
    void switchesToTheNonInstrumentedDumpOnlyWhenItIsOne() {
        DumpNode dump = DumpNode.parse(TREE);
        List<Object> events = new ArrayList<>();
        DumpSource<String> source = new DumpSource<>(new DumpFile<>(DumpFile.Format.IMAGE_IO, IMAGE, dump, DumpNode.parse(NON_INSTRUMENTED)), "owner");
        source.addPropertyChangeListener(DumpSource.PROP_SOURCE, e -> events.add(e.getNewValue()));
        assertSame(dump, source.get());
        assertEquals(DumpSource.Source.INSTRUMENTED, source.getSource());
        source.setSource(DumpSource.Source.NON_INSTRUMENTED);
        assertEquals(DumpNode.Type.NONINSTRUMENTED, source.get().getDumpElementType());
        assertEquals(List.of(DumpSource.Source.NON_INSTRUMENTED), events);

        DumpSource<String> mistyped = new DumpSource<>(new DumpFile<>(DumpFile.Format.IMAGE_IO, IMAGE, dump, DumpNode.parse(TREE)), "owner");
        mistyped.setSource(DumpSource.Source.NON_INSTRUMENTED);
        assertSame(dump, mistyped.get());

        DumpSource<String> single = new DumpSource<>(new DumpFile<>(DumpFile.Format.IMAGE_IO, IMAGE, dump), "owner");
        single.setSource(DumpSource.Source.NON_INSTRUMENTED);
        assertFalse(single.canSwitch());
        assertTrue(single.getSource() == DumpSource.Source.INSTRUMENTED && single.get() == dump);
    }
}
