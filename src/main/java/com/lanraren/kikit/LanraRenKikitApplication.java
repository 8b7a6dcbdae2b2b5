package com.lanraren.kikit;

import com.lanraren.kikit.netty.KikitNettyServer;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableAsync
@EnableScheduling
@SpringBootApplication
public class LanraRenKikitApplication {

	/**
	 * Spring starts the context first, which binds the UDP channel; start() never returns, so this
	 * thread stays blocked on it.
	 */
	public static void main(String[] args) throws Exception {

		ApplicationContext context = SpringApplication.run(LanraRenKikitApplication.class, args);

		// Kafka listeners and the ping schedule run on their own threads while main is held here.
		KikitNettyServer kikitServer = context.getBean(KikitNettyServer.class);
		kikitServer.start();
		
	}
}
