/*
 * Writes an RDF/XML report of Maven dependency trees to the configured output file. Roots come
 * from the configured gav list if it has entries, else from the project's modules (followed into
 * nested module POMs), else from the project itself. Each root's dependency graph is collected
 * through Aether from one remote repository in the configured scope. dumpRDF then walks that graph
 * depth-first and writes one pom:Artifact element per node into a single PrintWriter, which
 * execute opens and closes.
 */
package cern.en.ice.csar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.MavenProject;
import org.sonatype.aether.RepositorySystem;
import org.sonatype.aether.RepositorySystemSession;
import org.sonatype.aether.artifact.Artifact;
import org.sonatype.aether.collection.CollectRequest;
import org.sonatype.aether.collection.CollectResult;
import org.sonatype.aether.collection.DependencyCollectionException;
import org.sonatype.aether.graph.Dependency;
import org.sonatype.aether.graph.DependencyNode;
import org.sonatype.aether.repository.RemoteRepository;
import org.sonatype.aether.util.artifact.DefaultArtifact;

/**
 * Maven plugin to generate RDF reporting of project dependencies
 *
 * @goal check
 * @aggregator
 *
 */
public class dependencyRDF extends AbstractMojo
{
	/**
	 * The Maven project being built.
	 *
	 * @parameter default-value="${project}"
	 * @readonly
	 */
	private MavenProject project;

	/**
	 * The path to the output file
	 *
	 * @parameter
	 */
	private String output;

	/**
	 * List of artifacts in the form "groupId:artifactId:version" to analyse
	 * @parameter
	 */
	private ArrayList gav;

	/**
	 * List of paths corresponding to the artifact in "groupId:artifactId:version"
	 * form to include in the report
	 * @parameter
	 */
	private ArrayList paths;

	/**
	 * Scope to include dependencies in the report
	 * @parameter default-value="test"
	 */
	private String scope;

	/**
	 * The Maven repository to resolve the dependencies
	 * @parameter default-value="http://repo1.maven.org/maven2/"
	 */
	private String repository;
	
    public dependencyRDF()
    {
    		super();
    }

    /**
     * Execute the plugin
     */
    public void execute() throws MojoExecutionException, MojoFailureException
    {
        // One repository system and session are created here and then passed down through every
        // resolveModules and resolve call.
        RepositorySystem system = Booter.newRepositorySystem();
        RepositorySystemSession session = Booter.newRepositorySystemSession( system );

        PrintWriter out = null;
        try
        {
        	// Parent directories are created only for a new file, and only when a separator
        	// appears after the first character: "target/report.rdf" gives mkdirs("target"), while
        	// "report.rdf" skips it.
        	if(!(new File(output).exists())) {
        		int separatorIndex = output.lastIndexOf(File.separator);
        		if(separatorIndex > 0)
        			(new File(output.substring(0, separatorIndex))).mkdirs();
        	}
        	// FileOutputStream truncates an existing report rather than appending to it.
        	out = new PrintWriter (new FileOutputStream(output));
	        // The opening rdf:RDF element declares the prefixes used below, and the closing tag is
	        // printed after all roots are written.
	        out.println("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"");
			out.println("xmlns:svn=\"http://subversion.tigris.org/ns#\"");
			out.println("xmlns:dict=\"http://en.wiktionary.org/wiki/\"");
			out.println("xmlns:dc=\"http://purl.org/dc/elements/1.1/\"");
			out.println("xmlns:wikipedia=\"http://en.wikipedia.org/wiki/\"");
			out.println("xmlns:a=\"http://www.w3.org/2000/01/rdf-schema#\"");
			out.println("xmlns:pom=\"http://maven.apache.org/POM/4.0.0#\"");
			out.println("xmlns:jira=\"http://jiranamespace/\">");
        	
			// Explicit artifacts first, otherwise the project's modules, otherwise the project itself
			if(gav != null && gav.size() > 0){
		        // Each configured entry serves both as the coordinates to collect and as the
		        // pom:Path value for every node in its tree.
		        for(int i=0;i < gav.size();i++)
		        	resolve(system, session, gav.get(i).toString(), gav.get(i).toString(), out);
			}
			else
				if(project.getModules().size() > 0){
				// Module names are directories relative to the project base directory, and each
				// must hold a pom.xml.
				String basedir = project.getBasedir().toString();
				for(int k=0;k < project.getModules().size();k++)
					resolveModules(system, session, out, basedir + File.separator +project.getModules().get(k).toString());
			} else {
				// This local gav hides the configured gav field within this block.
				String gav = project.getGroupId() + ":" + project.getArtifactId() + ":" + project.getVersion();
				resolve(system, session, gav, gav, out);
			}
	        out.println("</rdf:RDF>");
	        out.close();
	    }catch (FileNotFoundException fnfe) {
	    		throw new MojoFailureException (fnfe.toString());
	    }catch (DependencyCollectionException e){
	    		throw new MojoFailureException (e.toString());
	    }finally {
	    		// A failure still leaves the rows written so far in the report.
	    		if (out != null)
	    			out.close();
	    }
    }
    
    /**
     * Parses the module's pom.xml into a model. Any read or parse error becomes a
     * MojoFailureException. Nested modules are reported before the module itself, so the deepest
     * modules appear first in the output.
     */
    private void resolveModules(RepositorySystem system, RepositorySystemSession session, PrintWriter out, String pomBase)throws DependencyCollectionException,MojoFailureException{
		File pomFile = new File(pomBase + File.separator + "pom.xml");
		Model modelMod = null;
		FileReader reader = null;
		MavenXpp3Reader mavenreader = new MavenXpp3Reader();
		try {
			reader = new FileReader(pomFile);
			modelMod = mavenreader.read(reader);
			modelMod.setPomFile(pomFile);
		}catch (Exception ex){
			throw new MojoFailureException (ex.toString());
		}finally {
			if (reader != null)
				try { reader.close(); } catch (IOException ioe) {}
		}
		MavenProject projectMod = new MavenProject(modelMod);
		if(projectMod.getModules().size() > 0)
			for(int k=0;k < projectMod.getModules().size();k++)
				resolveModules(system, session, out,  pomBase + File.separator + projectMod.getModules().get(k).toString());
		// The coordinates come from the parsed POM, not from the repository.
		String gavMod = projectMod.getGroupId() + ":" + projectMod.getArtifactId() + ":" + projectMod.getVersion();
		resolve(system, session, gavMod,  gavMod, out);
    }
    
    private void resolve(RepositorySystem system, RepositorySystemSession session, String coordinates, String path, PrintWriter out)
     throws DependencyCollectionException {
    	Artifact artifact = new DefaultArtifact( coordinates );
		// A new repository entry with id "repo" and the default layout is built on each call from
		// the configured URL.
		RemoteRepository repo = new RemoteRepository ("repo", "default", repository);
		CollectRequest collectRequest = new CollectRequest();
		// The configured scope is attached to the root dependency of the request.
		collectRequest.setRoot( new Dependency( artifact, scope ) );
		collectRequest.addRepository( repo );
		
		// collectDependencies builds the dependency graph only and does not download artifact
		// files.
		CollectResult collectResult = system.collectDependencies( session, collectRequest );
		DependencyNode node = collectResult.getRoot();
		// An empty parent marks the root, so it gets no pom:usedBy element.
		dumpRDF (out, node, path, "");
    }
    
    private void dumpRDF (PrintWriter out, DependencyNode node, String path, String parent){
    		String groupD = "";
    		String artifactD = "";
    		String packagingD = "";
    		// Split the "group:artifact:packaging:..." form of the dependency
    		Scanner scannerD = new Scanner(node.getDependency().toString());
    		scannerD.useDelimiter(":");
    		try {
    			if (scannerD.hasNext()){
    				groupD = scannerD.next();
    				artifactD = scannerD.next();
    				packagingD = scannerD.next();
    			}
    		} catch (IllegalStateException ise) {
    			ise.printStackTrace();
    		} catch (NoSuchElementException nsee) { 
    			nsee.printStackTrace();
    		}
    		scannerD.close();
    		// The artifact's string form is written as both the rdf:about identifier and the
    		// label, without XML escaping.
    		out.println ("<pom:Artifact rdf:about=\"" +  node.getDependency().getArtifact() + "\" a:label=\"" +  node.getDependency().getArtifact() + "\">");
    		out.println ("\t<pom:Path>" + path +"</pom:Path>");
    		if (!parent.equals(""))
    			out.println ("\t<pom:usedBy>" + parent +"</pom:usedBy>");
    		out.println ("\t<pom:groupId>" + groupD +"</pom:groupId>");
    		out.println ("\t<pom:artifactId>" + artifactD +"</pom:artifactId>");
    		out.println ("\t<pom:packaging>" + packagingD +"</pom:packaging>");
    		// The version is taken from the node, so it can differ from the version token in the
    		// dependency text.
    		out.println ("\t<pom:version>" + node.getVersion() +"</pom:version>");
    		out.println ("</pom:Artifact>");
		// Children keep the root's path and name this node's artifact as their parent. A
		// dependency reached through several parents is written once for each path.
		for(DependencyNode child : node.getChildren())
			dumpRDF(out, child, path, node.getDependency().getArtifact().toString());
    }
}
