/*
 * MakerServer: stand-in for the sensor maker's web server www.sensor-maker.example, which cannot be reached here.
 * MoreSettingActivity downloads from it the newest car database (P428F.W/cardb/: log.txt names the file) and the
 * receiver firmware (P428F.W/fw/: log.txt names the .hex); EngineerActivity the template firmware
 * P428F.W/ble_app_template.hex from firmware.example. This server answers those requests with the files under
 * stubs/server/ (the URL path is the file path there), over HTTP on port 80, using the JDK's com.sun.net.httpserver.
 * Runs and tests point both names at 127.0.0.1 with -Djdk.net.hosts.file=stubs/hosts, so the app's URLs
 * stay as they are.
 */
package com.orange.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class MakerServer {
	private static final File ROOT = new File("stubs/server");

	private final HttpServer mServer;

	public MakerServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		mServer.createContext("/", exchange -> {
			File file = new File(ROOT, exchange.getRequestURI().getPath());
			if (file.isFile()) {
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				OutputStream os = exchange.getResponseBody();
				os.write(body);
				os.close();
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
	}

	public void start() {
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new MakerServer().start();
	}
}
