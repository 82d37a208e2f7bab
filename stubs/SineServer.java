// stand-in for the sketch's java program server on port 10002.
// for every line of levels a client sends, it keeps them as that client's latest and answers
// that client with the element-wise integer average of the latest levels of all clients
// connected now, in the same format: each value followed by a space, then \n.
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class SineServer {
	static Map<Socket, int[]> latest = new HashMap<>();

	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(10002);
		while (true) {
			Socket s = server.accept();
			new Thread(() -> serve(s)).start();
		}
	}

	static void serve(Socket s) {
		try (s) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			OutputStream out = s.getOutputStream();
			for (String line; (line = in.readLine()) != null; ) {
				String[] parts = line.trim().split(" +");
				int[] values = new int[parts.length];
				for (int i = 0; i < parts.length; i++)
					values[i] = Integer.parseInt(parts[i]);
				out.write(average(s, values).getBytes());
				out.flush();
			}
		} catch (Exception e) {
			// a client that sends garbage or goes away is dropped
		}
		synchronized (SineServer.class) {
			latest.remove(s);
		}
	}

	//average each value over the clients connected now
	static synchronized String average(Socket s, int[] values) {
		latest.put(s, values);
		String line = "";
		for (int i = 0; i < values.length; i++) {
			long sum = 0;
			int n = 0;
			for (int[] v : latest.values()) {
				if (i < v.length) {
					sum += v[i];
					n++;
				}
			}
			line += (sum / n) + " ";
		}
		return line + "\n";
	}
}
