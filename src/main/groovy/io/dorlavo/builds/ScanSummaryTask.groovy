/*
 * Gathers dependency-check HTML and JSON reports from the projects into one folder under this
 * task's project's reporting directory. After all projects are evaluated, each project's
 * dependencyCheckAnalyze task becomes both a scanner and a dependency, so the copy runs after the
 * scans.
 */
package io.dorlavo.builds

import org.gradle.api.DefaultTask
import org.gradle.api.Task
import org.gradle.api.tasks.TaskAction

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

class ScanSummaryTask extends DefaultTask {

    List<Task> scanners = new ArrayList<>()

    /**
     * Each format extension is appended, giving for example dependency-check-report.html.
     */
    String reportName = "dependency-check-report."

    File collectTo = project.reporting.file("security_collected")

    ScanSummaryTask() {
        // Once all projects are evaluated, depend on every dependency-check task found
        project.gradle.projectsEvaluated {
            project.allprojects.forEach {
                def otask = it.tasks.findByName("dependencyCheckAnalyze")
                if (otask != null) {
                    addScanTask(otask)
                }
            }
        }
    }

    @TaskAction
    def work() {
        collectTo.mkdirs()
        scanners.forEach {
            // An IO failure for one scanner is logged and the loop continues with the next
            // project.
            try {
                ['html', 'json'].forEach { ext ->
                    Path src = it.project.reporting.file(reportName + ext).toPath()
                    // A missing report for this format is skipped; copies are named after the
                    // project, for example core.json.
                    if (src.toFile().exists()) {
                        Files.copy(src, new File(collectTo, it.project.name + ".${ext}").toPath(),
                                StandardCopyOption.REPLACE_EXISTING)
                    }
                }
            } catch (IOException e) {
                logger.warn("Exception", e)
            }
        }
    }

    def addScanTask(Task t) {
        scanners.add(t)
        dependsOn(t)
    }
}
