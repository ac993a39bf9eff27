/*
 * Accepts TCP connections on the given port in an endless loop and adds each accepted socket to
 * the shared client list, which the sending thread reads and prunes concurrently.
 */
package network;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

public class ClientListener implements Runnable {

	@Override
	public void run(){
		try {
			// Start listening and accept clients
			ServerSocket listenSock = new ServerSocket(port);
			while(true){
				Socket sock = listenSock.accept();
				clientList.add(sock);
				System.out.println("Client connected!");
				System.out.println("We have " + clientList.size() + " client(s) connected.");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	public ClientListener(int port, List<Socket> clientList){
		this.port = port;
		this.clientList = clientList;
	}	
		
	private List<Socket> clientList ;
	private int port;
}
