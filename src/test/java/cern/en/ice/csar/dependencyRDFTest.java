/*
 * Tests the dependencyRDF goal by setting the fields Maven would inject through reflection,
 * running it against a file repository of stub artifacts, and reading the RDF report back as one
 * row per artifact. Each row joins an artifact's coordinates with its Path and usedBy values, so a
 * test can compare a whole tree as a single list. Each run writes to its own report file from
 * newOutput, unless a test reuses a path on purpose.
 */
package cern.en.ice.csar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.MavenProject;
import org.junit.Test;

public class dependencyRDFTest
{
    /**
     * A "file:" URI, so resolution reads the stub POMs from disk instead of going over the
     * network.
     */
    private static final String STUBS = new File( "stubs/repo" ).toURI().toString();

    /**
     * Counts the reports written in this JVM, so each run gets its own directory.
     */
    private static int runs;

    /**
     * Runs the goal with the fields that Maven injects and gives a row for each artifact of the
     * report: "artifact Path [usedBy]"
     */
    private static List<String> check( MavenProject project, String repository, String output, String... gav )
        throws Exception
    {
        dependencyRDF mojo = new dependencyRDF();
        // Pairs of field name and value; the scope is always "test", and the gav arguments are
        // copied into an ArrayList.
        Object[] fields = { "project", project, "output", output, "gav", new ArrayList<String>( Arrays.asList( gav ) ),
            "scope", "test", "repository", repository };
        for ( int i = 0; i < fields.length; i += 2 )
        {
            Field field = dependencyRDF.class.getDeclaredField( (String) fields[i] );
            field.setAccessible( true );
            field.set( mojo, fields[i + 1] );
        }
        mojo.execute();
        List<String> rows = new ArrayList<String>();
        // The first quoted attribute of a pom:Artifact line starts a row, and each tab-indented
        // Path or usedBy line after it has its tags and tabs stripped and is appended to the
        // latest row, e.g. "lib:base:jar:1.0 lib:util:1.0 lib:util:jar:1.0".
        for ( String line : Files.readAllLines( new File( output ).toPath() ) )
            if ( line.startsWith( "<pom:Artifact" ) )
                rows.add( line.split( "\"" )[1] );
            else if ( line.matches( "\t<pom:(Path|usedBy)>.*" ) )
                rows.set( rows.size() - 1, rows.get( rows.size() - 1 ) + " " + line.replaceAll( "<[^>]*>|\t", "" ) );
        return rows;
    }

    private static String newOutput()
    {
        // Pre-increment, so the first call gives "target/reports/1/rdf/report.rdf".
        return "target/reports/" + ++runs + "/rdf/report.rdf";
    }

    private static MavenProject project( String groupId, String artifactId, String version, String... modules )
    {
        Model model = new Model();
        model.setGroupId( groupId );
        model.setArtifactId( artifactId );
        model.setVersion( version );
        model.setModules( Arrays.asList( modules ) );
        MavenProject project = new MavenProject( model );
        project.setFile( new File( "pom.xml" ).getAbsoluteFile() );
        return project;
    }

    @Test
    public void gavListGivesEachArtifactsTreeUnderItsOwnPath() throws Exception
    {
        // lib:absent yields only its own row, with no dependencies beneath it.
        assertEquals( Arrays.asList( "lib:util:jar:1.0 lib:util:1.0", "lib:base:jar:1.0 lib:util:1.0 lib:util:jar:1.0",
                                     "lib:absent:jar:1.0 lib:absent:1.0" ),
                      check( null, STUBS, newOutput(), "lib:util:1.0", "lib:absent:1.0" ) );
    }

    @Test
    public void modulesAreReportedNestedFirstWithoutTheTopProject() throws Exception
    {
        File pom = new File( "example/pom.xml" );
        Model model = new MavenXpp3Reader().read( new FileReader( pom ) );
        MavenProject project = new MavenProject( model );
        project.setFile( pom.getAbsoluteFile() );
        // Each of ex:app, ex:cli and ex:tools is reported under its own Path, and ex:cli reaches
        // lib:base through lib:util rather than through lib:core.
        assertEquals( Arrays.asList( "ex:app:jar:1.0 ex:app:1.0", "lib:core:jar:1.0 ex:app:1.0 ex:app:jar:1.0",
                                     "lib:util:jar:1.0 ex:app:1.0 lib:core:jar:1.0",
                                     "lib:base:jar:1.0 ex:app:1.0 lib:core:jar:1.0", "ex:cli:jar:1.0 ex:cli:1.0",
                                     "lib:util:jar:1.0 ex:cli:1.0 ex:cli:jar:1.0",
                                     "lib:base:jar:1.0 ex:cli:1.0 lib:util:jar:1.0", "ex:tools:jar:1.0 ex:tools:1.0" ),
                      check( project, STUBS, newOutput() ) );
    }

    @Test
    public void singleProjectGivesItsOwnTreeAndReplacesTheReport() throws Exception
    {
        String output = newOutput();
        List<String> expected = Arrays.asList( "lib:core:jar:1.0 lib:core:1.0", "lib:util:jar:1.0 lib:core:1.0 lib:core:jar:1.0",
                                               "lib:base:jar:1.0 lib:core:1.0 lib:core:jar:1.0" );
        // The second run writes to the same file and must give the same rows, so the report is
        // replaced rather than appended to.
        assertEquals( expected, check( project( "lib", "core", "1.0" ), STUBS, output ) );
        assertEquals( expected, check( project( "lib", "core", "1.0" ), STUBS, output ) );
    }

    @Test
    public void failures() throws Exception
    {
        // Port 1 on loopback is expected to refuse connections, so fetching the POM fails.
        assertThrows( MojoFailureException.class, () -> check( null, "http://127.0.0.1:1/", newOutput(), "lib:unfetched:1.0" ) );
        // Coordinates without a version are rejected.
        assertThrows( IllegalArgumentException.class, () -> check( null, STUBS, newOutput(), "lib:util" ) );
        assertThrows( MojoFailureException.class, () -> check( project( "ex", "root", "1.0", "src" ), STUBS, newOutput() ) );
        // "target" is a directory, so the report cannot be written there.
        assertThrows( MojoFailureException.class, () -> check( null, STUBS, "target", "lib:util:1.0" ) );
    }
}
