package com.android.studio.ml.gradle

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/** Reads the published versions of libraries from Google's Maven repository and Maven Central. */
internal object MavenVersions {
  private val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
  private val VERSION = Regex("<version>([^<]+)</version>")
  private val UNSTABLE = Regex("(?i)(alpha|beta|rc|dev|snapshot|eap|m\\d)")

  /** The versions of [groupId]:[artifactId], oldest first; throws when it is not found. */
  fun lookUp(groupId: String, artifactId: String): List<String> {
    val path = "${groupId.replace('.', '/')}/$artifactId/maven-metadata.xml"
    val repositories =
      listOf("https://dl.google.com/android/maven2/", "https://repo1.maven.org/maven2/")
    for (repository in repositories) {
      val request =
        HttpRequest.newBuilder(URI.create(repository + path))
          .timeout(Duration.ofSeconds(20))
          .build()
      val response = client.send(request, HttpResponse.BodyHandlers.ofString())
      if (response.statusCode() == 200) {
        return VERSION.findAll(response.body()).map { it.groupValues[1] }.toList().ifEmpty { null }
          ?: continue
      }
    }
    error("$groupId:$artifactId was not found")
  }

  /** Whether [version] is a stable release. */
  fun isStable(version: String): Boolean = !UNSTABLE.containsMatchIn(version)
}
