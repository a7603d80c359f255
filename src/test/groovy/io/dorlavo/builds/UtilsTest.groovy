/*
 * Tests the Utils helpers: version packing, URL-safe names, and reading a version from a git tag
 * on HEAD. The git case runs in a fresh repository inside a real build.
 */
package io.dorlavo.builds

import org.gradle.api.Project
import org.junit.Test

class UtilsTest {

    @Test
    void calcVersionIntPacksThreeComponentsBeforeTheHyphen() {
        // Each of the first three parts takes two decimal digits, so 1.2.3 gives 1*10000 + 2*100 +
        // 3 = 10203. A fourth part is dropped.
        assert Utils.calcVersionInt([getVersion: { '1.2.3-SNAPSHOT' }] as Project) == 10203
        assert Utils.calcVersionInt([getVersion: { '4.5.6.7' }] as Project) == 40506
    }

    @Test
    void urlSafeKeepsLettersDigitsUnderscoreAndHyphen() {
        assert Utils.urlSafe('my.proj/x_1-b') == 'myprojx_1-b'
    }

    @Test
    void getVersionFromTagReadsTheSingleVTagOnHead() {
        def p = new GradleProject("println 'tag=' + io.dorlavo.builds.Utils.getVersionFromTag(project)\n")
        def git = { String... args ->
            def proc = (['git', '-c', 'user.name=t', '-c', 'user.email=t@t'] + args.toList()).execute(null, p.dir)
            assert proc.waitFor() == 0: proc.err.text
        }
        git('init', '-q')
        git('commit', '-q', '--allow-empty', '-m', 'one')
        git('tag', 'release-1')
        assert p.succeed('help').contains('tag=null')
        git('tag', 'v1.4.2')
        assert p.succeed('help').contains('tag=1.4.2')
        git('tag', 'v1.4.3')
        def out = p.succeed('help')
        // Two matching tags on HEAD give null and log this message.
        assert out.contains('tag=null') && out.contains('Found more than one tag in correct format for HEAD.')
    }
}
