package cern.en.ice.csar;

import org.apache.maven.repository.internal.DefaultServiceLocator;
import org.apache.maven.repository.internal.MavenRepositorySystemSession;
import org.sonatype.aether.RepositorySystem;
import org.sonatype.aether.RepositorySystemSession;
import org.sonatype.aether.connector.async.AsyncRepositoryConnectorFactory;
import org.sonatype.aether.connector.file.FileRepositoryConnectorFactory;
import org.sonatype.aether.repository.LocalRepository;
import org.sonatype.aether.spi.connector.RepositoryConnectorFactory;

/**
 * Sets up the Aether repository system that collects the dependency trees
 */
public class Booter
{
    /**
     * A repository system that reads Maven POMs from "file:" and "http:" repositories
     */
    public static RepositorySystem newRepositorySystem()
    {
        DefaultServiceLocator locator = new DefaultServiceLocator();
        locator.addService( RepositoryConnectorFactory.class, FileRepositoryConnectorFactory.class );
        locator.addService( RepositoryConnectorFactory.class, AsyncRepositoryConnectorFactory.class );
        return locator.getService( RepositorySystem.class );
    }

    /**
     * A session that follows Maven's rules, keeping what it fetches in "target/local-repo"
     */
    public static RepositorySystemSession newRepositorySystemSession( RepositorySystem system )
    {
        MavenRepositorySystemSession session = new MavenRepositorySystemSession();
        session.setLocalRepositoryManager( system.newLocalRepositoryManager( new LocalRepository( "target/local-repo" ) ) );
        return session;
    }
}
