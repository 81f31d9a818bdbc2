package com.ibm.jvm.j9.dump.command.heapdump;

import com.ibm.jvm.heapdump.HeapDumpFormatter;
import com.ibm.jvm.heapdump.LongArrayReferenceIterator;
import com.ibm.jvm.heapdump.LongListReferenceIterator;
import com.ibm.jvm.heapdump.classicheapdump.ClassicHeapDumpFormatter;
import com.ibm.jvm.heapdump.portableheapdump.PortableHeapDumpFormatter;
import com.ibm.jvm.j9.dump.commandconsole.Console;
import com.ibm.jvm.j9.dump.commandconsole.DumpConsole;
import com.ibm.jvm.j9.dump.commandconsole.J9JVMConsole;
import com.ibm.jvm.j9.dump.systemdump.Dump;
import com.ibm.jvm.j9.dump.systemdump.J9Class;
import com.ibm.jvm.j9.dump.systemdump.J9ClassLoader;
import com.ibm.jvm.j9.dump.systemdump.J9ConstantPool;
import com.ibm.jvm.j9.dump.systemdump.J9ConstantPoolEntry;
import com.ibm.jvm.j9.dump.systemdump.J9Object;
import com.ibm.jvm.j9.dump.systemdump.J9ObjectIterator;
import com.ibm.jvm.j9.dump.systemdump.J9Static;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public abstract class HeapDumpUtil
{
	/**
	 * Get the default file name for a dump file.
	 *
	 * @return the default file name
	 */
	public static String getDefaultFileName()
	{
		// For example, an input path "core.dmp" produces "core.dmp.phd.gz" for a portable dump and
		// "core.dmp.txt.gz" for a classic dump.
		StringBuffer buffer = new StringBuffer()
			.append( DumpConsole.getInputFilePath() )
			.append( ( isPortableDump() ? ".phd" : ".txt" ) )
			.append( ".gz" );

		return buffer.toString();
	}

	/**
	 * @return false if the HEAPDUMPFORMAT key is set to Classic, true otherwise (including
	 * 		when no key is set).
	 */
	public static boolean isPortableDump()
	{
		String dumpFormat = Console.getProperty( "HEAPDUMPFORMAT" );
		// Any value other than "Classic", in any letter case, selects the portable format;
		// "classic" and "CLASSIC" also select the classic format.
		return dumpFormat == null || ( ! dumpFormat.equalsIgnoreCase( "Classic" ) );
	}

	/**
	 * Do the classic heapdump.
	 */
	public static HeapDumpStats doClassicHeapDump(Writer writer) throws IOException
	{
		Dump theDump = J9JVMConsole.getTheDump();
		return doHeapDump(theDump, new ClassicHeapDumpFormatter(writer, theDump.getVersion() , theDump.is64bit()));
	}

	/**
	 * Do the portable heapdump.
	 */
	public static HeapDumpStats doPortableHeapDump(OutputStream stream) throws IOException, IllegalArgumentException
	{
		Dump theDump = J9JVMConsole.getTheDump();
		return doHeapDump(theDump, new PortableHeapDumpFormatter(new DataOutputStream(stream), theDump.getVersion(), theDump.is64bit()));
	}

	/**
	 * Walks every heap object in the dump once, sends each to the matching formatter call, and
	 * returns the error count together with the number of objects visited.
	 */
	private static HeapDumpStats doHeapDump(Dump dump, HeapDumpFormatter formatter) throws IOException {
		int objectCount = 0;

		HeapDumpStats stats = new HeapDumpStats();

		//Dump objects
		for (J9ObjectIterator objectIterator = J9ObjectIterator.getObjectIterator(null); objectIterator.hasNext(); ++objectCount)
		{
			J9Object object = (J9Object)objectIterator.next();

			// The primitive-array test comes first because a primitive array presumably also
			// passes isArray, and java.lang.Class instances go to dumpClass rather than
			// dumpObject.
			if (object.isPrimitiveArray())
			{
				dumpPrimitiveArray(formatter, object, stats);
			}
			else if (object.isArray())
			{
				dumpObjectArray(formatter, object, stats);
			}
			else if (object.isInstanceOfClass())
			{
				dumpClass(formatter, object, stats);
			}
			else
			{
				dumpObject(formatter, object, stats);
			}
		}

		// The formatter is closed only after every object has been written; an IOException thrown
		// before this leaves it unclosed.
		formatter.close();

		stats.setNumberOfObjects( objectCount );

		return stats;
	}

	private static void dumpObject(HeapDumpFormatter formatter, J9Object object, HeapDumpStats stats) throws IOException
	{
		J9Class clazz = object.getClassForObject();

		formatter.addObject(object.getObjectAddress(),
				clazz.getClassAddress(),
				clazz.getName(), clazz.getInstanceSize(),
				(int)object.getHashCode(),
				new LongArrayReferenceIterator(object.getObjectRefs()));
	}

	private static boolean stringContains(String hostString, String substring)
	{
		return hostString.indexOf(substring) != -1;
	}

	private static String decodePrimitiveArrayClassName(String primitiveArrayClassName, HeapDumpStats stats)
	{
		// Order matters: the first primitive name found wins, and the type name is replaced
		// wherever it appears in the class name, e.g. "[[int" becomes "[[I".
		if (stringContains(primitiveArrayClassName, "boolean"))
		{
			return primitiveArrayClassName.replaceAll("boolean", "Z");
		}
		else if (stringContains(primitiveArrayClassName, "char"))
		{
			return primitiveArrayClassName.replaceAll("char", "C");
		}
		else if (stringContains(primitiveArrayClassName, "byte"))
		{
			return primitiveArrayClassName.replaceAll("byte", "B");
		}
		else if (stringContains(primitiveArrayClassName, "short"))
		{
			return primitiveArrayClassName.replaceAll("short", "S");
		}
		else if (stringContains(primitiveArrayClassName, "int"))
		{
			return primitiveArrayClassName.replaceAll("int", "I");
		}
		else if (stringContains(primitiveArrayClassName, "long"))
		{
			return primitiveArrayClassName.replaceAll("long", "J");
		}
		else if (stringContains(primitiveArrayClassName, "float"))
		{
			return primitiveArrayClassName.replaceAll("float", "F");
		}
		else if (stringContains(primitiveArrayClassName, "double"))
		{
			return primitiveArrayClassName.replaceAll("double", "D");
		}
		else
		{
			// An unknown primitive name is counted as an error but does not stop the dump; the
			// caller still writes the class under its unchanged name.
			Console.reportError("Unknown primitive array type: " + primitiveArrayClassName, null);
			stats.incrementErrors();
		}

		// unknown type: the name is returned unchanged
		return primitiveArrayClassName;
	}

	private static void dumpClass(HeapDumpFormatter formatter, J9Object object, HeapDumpStats stats) throws IOException
	{
		/* Get the J9Class object, linked to the java.lang.Class object represented by object */
		J9Class clazz = J9JVMConsole.getClass(object.getObjectAddress());

		// A class object whose J9Class cannot be resolved is skipped and counted as an error, so
		// it does not appear in the output.
		if (clazz == null)
		{
			Console.reportError("Couldn't get class for object " + object.getObjectAddress(), null);
			stats.incrementErrors();
			return;
		}

		/* Get a list of all the objects reachable from the class */
		List referenceAddresses = new LinkedList();

		/* Add any static objects */
		Vector statics = clazz.getStatics();
                
		if (statics != null) {
			for (J9Static staticMember : (Vector<J9Static>) statics ) {
                                
				// Only signatures starting with zero or more '[' and then 'L' are kept, so object
				// and object-array statics become references and primitive statics such as "I" or
				// "[I" are skipped.
				if (staticMember.getSignature().matches("^\\[*L.*")) {// reference-typed statics only
					
					long address = staticMember.getValue();
					referenceAddresses.add(new Long(address));
				}
			}
		}

		/* Find out what the constant pool items for this class are */
		J9ConstantPool constantPool = clazz.getConstantPool();

		if (constantPool != null)
		{
			Iterator iterator = constantPool.getEntries();

			while (iterator.hasNext())
			{
				J9ConstantPoolEntry entry = (J9ConstantPoolEntry)iterator.next();

				// Each constant pool entry id is parsed with Long.decode, so a "0x" prefix is read
				// as hexadecimal; an id that does not parse throws NumberFormatException and ends
				// the whole dump.
				long entryId = Long.decode( entry.getId() ).longValue();
				referenceAddresses.add( new Long( entryId ) );
			}
		}

		/* Find the classloader for this class and add that to the references */
		String loaderAddress = clazz.getLoader();
		
		if (null != loaderAddress) {
			J9ClassLoader classLoader = J9JVMConsole.getClassLoader(loaderAddress);
			if (null != classLoader) {
				referenceAddresses.add( new Long(classLoader.getObj()));
			} else {
				Console.reportError("Couldn't get classloader for address " + loaderAddress + " referenced by class " + clazz.getName() + "(" + Long.toHexString(clazz.getClassAddress()) + ")", null);
				stats.incrementErrors();
			}
		} else {        

			// Primitive and array classes legitimately have no loader, so only other classes count
			// a missing loader as an error.
			if (clazz.isPrimitiveClass() || clazz.isArrayClass()) 
			{
				/* ignore primitive and array classes, for these a missing loader is not an error */
			} 
			else 
			{
				Console.reportError("Couldn't get loader address for class: " + clazz.getName() + "(" + Long.toHexString(clazz.getClassAddress()) + ")", null);
				stats.incrementErrors();
			}
		}

		/* Retrieve the inheritance chain of the object. We need to get hold of the long address of
		 * each of these objects to add them to the reference list. */
		Vector superclasses = clazz.getInheritanceChain();
		
		Iterator iterator = superclasses.iterator();
		while (iterator.hasNext())
		{
			String superClassName = (String)iterator.next();
			J9Class superClass  = J9JVMConsole.getClass(superClassName);
			if (superClass != null) {
				referenceAddresses.add( new Long(superClass.getClassAddress()));
			} else {
				Console.reportError("Couldn't get class object while walking inheritance tree. Base class: " + 
									clazz.getName() + "(" + Long.toHexString(clazz.getClassAddress()) + ")" + 
									" - failed parent name: " + superClassName , null);
				stats.incrementErrors();
			}
		}

		if (clazz.isArrayClass() || clazz.isPrimitiveArray())
		{
			referenceAddresses.add( new Long(clazz.getLeaf()));
			
			// use java.lang.Object as the super class of an array class
			referenceAddresses.add( new Long(J9JVMConsole.getClass("java/lang/Object").getClassAddress()));
		}

		/* Determine the name of this class. Normally, we could simply use the J9Class getName method.
		 * However, for an array of primitives the name spells the primitive type out, e.g. [int,
		 * which is converted to its signature letter, e.g. [I.
		 */
		String className = clazz.getName();

		if (clazz.isPrimitiveArray())
		{
			className = decodePrimitiveArrayClassName(className, stats);
		}

		Vector interfaces = clazz.getInterfaces();

		if (interfaces != null) {

			for (Iterator itr = interfaces.iterator(); itr.hasNext(); ) {
				String interfaceName = (String)itr.next();

				J9Class interf = J9JVMConsole.getClass(interfaceName);
				
				if (interf != null) {
					referenceAddresses.add(new Long(interf.getClassAddress()));
				} else {
					Console.reportError("Couldn't get interface " + interfaceName + " of class " + clazz.getName() + "(" + Long.toHexString(clazz.getClassAddress()) + ")", null);
					stats.incrementErrors();
				}
			}
		}

		long superAddress = 0 ;
		
		// get the address of the super class
		String superAddress_str = clazz.getSuperId();
		if (null != superAddress_str) {
			// The super id is parsed with Long.decode as well; when it is absent superAddress
			// stays 0, which is expected only for primitive classes, array classes and
			// java/lang/Object.
			superAddress = Long.decode( superAddress_str ).longValue();
		} else {
			if (clazz.isPrimitiveClass() || clazz.isArrayClass() || clazz.getName().equals("java/lang/Object")) 
			{
				/* ignore primitive, array classes, and java/lang/Object -
				 *	for these we don't expect / mandate that there is a non-null super class set (J9Class)
				 */
			} 
			else 
			{
				Console.reportError("Null superclass returned from class " + clazz.getName() + "(" + Long.toHexString(clazz.getClassAddress()) + ")", null);
				stats.incrementErrors();
			}
		}

		formatter.addClass(clazz.getClassAddress(),
						   	className,
							superAddress,
							object.getInstanceSize(),
							clazz.getInstanceSize(),
							(int)object.getHashCode(),
							new LongListReferenceIterator(referenceAddresses));
	}

	private static void dumpObjectArray(HeapDumpFormatter formatter, J9Object object, HeapDumpStats stats) throws IOException
	{
		/* Get the class for this array object. */
		J9Class arrayClass = object.getClassForObject();
		J9Class leafClass = J9JVMConsole.getClass(arrayClass.getLeaf());
		J9Class elementClass = null;

		if (leafClass == null)
		{
			Console.reportError("Couldn't get leafClass from arrayClass: " + arrayClass.getName() + "(" + Long.toHexString(arrayClass.getClassAddress()) + ")", null);
			stats.incrementErrors();
			// A missing leaf or element class skips this array entirely; the dump goes on with the
			// next object.
			return;
		}

		// If this is an array, what kind of array?
		// 1-dimensional? i.e. []
		if (arrayClass.getArity() == 1)
		{
			// ['class; the element class is the leaf class
			elementClass = leafClass;
		}
		else
		{
			// n-dimensional (-arity) leaf class: [[[['class
			// build the name of the corresponding element class
			String elementClassName = "[";
			int i = 1;
			// Builds one '[' fewer than the array's arity, so for a leaf class Foo and arity 3 the
			// element class name is "[[LFoo;".
			for(; i < arrayClass.getArity() - 1; i++) {
				elementClassName += "[";
			}
			elementClassName += "L" + leafClass.getName() + ";";
			
			elementClass = J9JVMConsole.getClass(elementClassName);

			if (elementClass == null)
			{
				Console.reportError("Couldn't get elementClass " + elementClassName + " while processing arrayClass: " + arrayClass.getName() + "(" + Long.toHexString(arrayClass.getClassAddress()) + ")", null);
				stats.incrementErrors();
				return;
			}
		}
			
		List arrayReferences = new LinkedList();

		long[] arrayContentRefs = object.getObjectRefs();
		
		// A null reference array is treated like an empty one.
		if (null != arrayContentRefs) {
			for (int i = 0 ; i != arrayContentRefs.length ; i++) {
				arrayReferences.add(new Long(arrayContentRefs[i]));
			}
		}
	
		// make sure the Array Class is in the list
		arrayReferences.add(new Long(arrayClass.getClassAddress()));

		formatter.addObjectArray(object.getObjectAddress(),
				arrayClass.getClassAddress(), arrayClass.getName(),
				elementClass.getClassAddress(), elementClass.getName(),
				object.getInstanceSize(), object.getElementCount(),
				(int)object.getHashCode(),
				new LongListReferenceIterator(arrayReferences));
	}

	private static void dumpPrimitiveArray(HeapDumpFormatter formatter, J9Object object, HeapDumpStats stats) throws IOException
	{
		 // 1d array of primitive type as its leaf class
		if (object.getClassForObject().getArity() == 1) {
			formatter.addPrimitiveArray(object.getObjectAddress(),
					object.getClassForObject().getClassAddress(),
					object.getPrimitiveArrayType(),
					object.getInstanceSize(),
					(int)object.getHashCode(),
					object.getElementCount());
		} else {
			/*
			 * n-dimensional (n > 1) array of primitive type. String form of
			 * the array class is "[[[[I" as returned by
			 * object.getClassForObject().getName()
			 */
			J9Class arrayClass = object.getClassForObject();
			
			/* Remove the first '[' to create the element type */
			String elementClassName = arrayClass.getName().substring(1);
			
			/* Retrieve the corresponding class for the element type */
			J9Class elementClass = J9JVMConsole.getClass(elementClassName);

			if (elementClass == null) {
				Console
						.reportError(
								"Couldn't get elementClass "
										+ elementClassName
										+ " while processing primitive high-arity arrayClass: "
										+ arrayClass.getName() + "("
										+ Long.toHexString(arrayClass.getClassAddress()) + ")", null);
				stats.incrementErrors();
				return;
			}

			// A multi-dimensional primitive array holds references to sub-arrays, so it is written
			// as an object array rather than as a primitive array.
			formatter.addObjectArray(object.getObjectAddress(),
					arrayClass.getClassAddress(),
					arrayClass.getName(),
					elementClass.getClassAddress(),
					elementClass.getName(),
					object.getInstanceSize(),
					object.getElementCount(),
					(int)object.getHashCode(),
					new LongArrayReferenceIterator(object.getObjectRefs()));
		}
	}
}
