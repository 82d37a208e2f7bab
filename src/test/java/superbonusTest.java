/*
 * Runs one superbonus sketch for all the tests, in name order, and stands in for both its line-in
 * and the server it connects to on port 10002. start makes a fifo at the path in LINE_IN and
 * starts a daemon thread that keeps writing whichever buffer lineIn holds into it. It then
 * launches the sketch and accepts the sketch's connection. Each test swaps lineIn or writes to the
 * socket, waits a number of sketch frames with frames, then checks the sketch's fields, so later
 * tests depend on the state earlier ones leave.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import processing.core.PApplet;

//one sketch for all tests, in order: the test is its server and feeds its line-in
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class superbonusTest {
	static superbonus sketch = new superbonus();
	static Socket server;
	static BufferedReader fromSketch;
	/**
	 * volatile because the feeder thread reads it while tests replace it; each new write call
	 * picks up the latest array.
	 */
	static volatile byte[] lineIn = samples(0, 0.3f);

	//one second of 16-bit stereo: a dc level plus a 5000 Hz tone, in spectrum band 116
	static byte[] samples(float dc, float tone) {
		// four bytes per sample frame: two channels of 16 bits, low byte first.
		byte[] b = new byte[44100*4];
		for (int n = 0; n < 44100; n++) {
			// e.g. dc 0.1 with no tone gives 0.1*32767 = 3276, stored as low byte 204 and high
			// byte 12.
			int v = (int)((dc + tone*Math.sin(2*Math.PI*5000*n/44100))*32767);
			b[4*n] = b[4*n+2] = (byte)v;
			b[4*n+1] = b[4*n+3] = (byte)(v >> 8);
		}
		return b;
	}

	@BeforeClass
	public static void start() throws Exception {
		String fifo = System.getenv("LINE_IN");
		// the exit status is not checked, so an fifo that already exists is just reused.
		new ProcessBuilder("mkfifo", fifo).start().waitFor();
		//the fifo is opened anew whenever the sketch's sound card reopens it
		Thread feeder = new Thread(() -> {
			while (true) {
				// opening a fifo for writing blocks until a reader opens it; when the reader
				// closes it, the write throws and the outer loop reopens it.
				try (OutputStream out = new FileOutputStream(fifo)) {
					while (true) out.write(lineIn);
				} catch (Exception e) {}
			}
		});
		feeder.setDaemon(true);
		feeder.start();
		// bound before the sketch starts so its connection finds a listener.
		ServerSocket port = new ServerSocket(10002);
		PApplet.runSketch(new String[] { "--bgcolor=#ffffff", "superbonus" }, sketch);
		server = port.accept();
		fromSketch = new BufferedReader(new InputStreamReader(server.getInputStream()));
	}

	static void frames(int n) throws InterruptedException {
		// frameCount is advanced by the sketch's own thread, so this polls it.
		int end = sketch.frameCount + n;
		while (sketch.frameCount < end) Thread.sleep(10);
	}

	@Test
	public void test1Start() throws Exception {
		frames(40);
		assertEquals(600, sketch.width);
		assertEquals(600, sketch.height);
		// read by reflection because the field is not public.
		Field target = PApplet.class.getDeclaredField("frameRateTarget");
		target.setAccessible(true);
		assertEquals(20f, target.get(sketch));
	}

	@Test
	public void test2FlashFollowsLevel() throws Exception {
		lineIn = samples(0.1f, 0);
		frames(40);
		assertTrue(sketch.flash >= 250);
		lineIn = samples(0, 0);
		frames(40);
		assertTrue(sketch.flash <= 10);
		// restores the tone that test3 measures.
		lineIn = samples(0, 0.3f);
	}

	@Test
	public void test3Synth() throws Exception {
		//nyquist climbs 100 a frame to 20000, then stays at 5000
		assertEquals(100*sketch.frameCount, sketch.nyquist, 200);
		while (sketch.nyqctr) frames(1);
		frames(10);
		assertEquals(5000, sketch.nyquist);
		for (int j = 0; j < 16; j++)
			assertEquals(5000*(j+1)/16, sketch.sine[j].frequency(), 0.5f);
		//the tone is in the fourth group of 32 bands
		assertEquals(0.08f, sketch.sine[3].amplitude(), 0.001f);
		assertTrue(sketch.sine[0].amplitude() < 0.04f);
		for (int j = 0; j < 4; j++)
			assertTrue(sketch.saw[j].amplitude() > 0);
	}

	@Test(timeout = 5000)
	public void test4SongLoops() throws Exception {
		assertTrue(sketch.kaddish.isLooping());
		//the unpaced sound card stand-in ends the song often, and it reopens each time
		while (!sketch.kaddish.isPlaying()) Thread.sleep(1);
	}

	@Test
	public void test5Exchange() throws Exception {
		assertEquals(16, fromSketch.readLine().split(" ").length);
		OutputStream out = server.getOutputStream();
		// values divided by 100000 become the sketch's averages, so 100000 gives 1 and 1600000
		// gives 16.
		out.write("100000 2 3 4 5 6 7 8 9 10 11 12 13 14 15 1600000 \n".getBytes());
		frames(5);
		assertEquals(1f, sketch.avgsinefloat[0], 0);
		assertEquals(16f, sketch.avgsinefloat[15], 0);
		// no newline, so the line is incomplete and the averages must stay unchanged.
		out.write("500000 ".getBytes());
		frames(5);
		assertEquals(1f, sketch.avgsinefloat[0], 0);
	}

	@Test
	public void test6Particles() throws Exception {
		sketch.mouseX = 300;
		sketch.mouseY = 100;
		frames(2);
		ArrayList particles = sketch.ps.particles;
		// the newest particle, emitted at the mouse.
		superbonus.Particle p = (superbonus.Particle) particles.get(particles.size()-1);
		assertEquals(300, p.loc.x, 5);
		float vy = p.vel.y;
		frames(20);
		//gravity adds .05 a frame
		assertEquals(vy + (100 - p.timer - 2)*.05f, p.vel.y, .2f);
		frames(100);
		assertFalse(particles.contains(p));
		assertEquals(100, particles.size(), 2);
	}

	@Test
	public void test7Quit() throws Exception {
		sketch.dispose();
		// makes readLine throw after 5 seconds rather than hang if the sketch never closes the
		// socket.
		server.setSoTimeout(5000);
		while (fromSketch.readLine() != null);
	}
}
