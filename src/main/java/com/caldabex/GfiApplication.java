/*
 * Starts the Spring Boot application, whose component scan covers this package and every package
 * below it.
 */
package com.caldabex;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class GfiApplication {
    public static void main(String[] args) {
        SpringApplication.run(GfiApplication.class, args);
    }
}
