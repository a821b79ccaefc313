/*
 * Turns command-line arguments into reflective calls on a command object and prints or saves what
 * they return. execute(Object) records the root object; execute(CTypeI,Object) skips leading
 * options and matches the first positional token to a public method by its kebab-case name or
 * @Alias. execute(CTypeI,Object,Method) then fills parameters from positional tokens, --name
 * options, @Optional defaults or standard input, converting text through the converters map. Every
 * lookup consumes tokens from the shared args list, and flags and vals cache what was found.
 * Results go through result(), which picks a serializer per format from resultConverters, while
 * @Api methods return another command object that is dispatched the same way.
 */
package io.aether.utils.consoleCanonical;

import io.aether.logger.Log;
import io.aether.logger.LogFilter;
import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.MetaContext;
import io.aether.utils.AString;
import io.aether.utils.CTypeI;
import io.aether.utils.Mods;
import io.aether.utils.RU;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.flow.Flow;
import io.aether.utils.futures.AFuture;
import io.aether.utils.futures.ARFuture;
import io.aether.utils.interfaces.ABiFunction;
import io.aether.utils.interfaces.AFunction;
import io.aether.utils.slots.EventConsumer;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The instance holds parse state for one argument list: args is consumed as it is read, and the
 * flags and vals caches are never cleared.
 */
public class ConsoleMgrCanonical
{
	/**
	 * With no arguments the working list gets a help token so the top-level command list is shown,
	 * while argsOrigin keeps the original, possibly empty, list. Strings need no parser here
	 * because convert returns them unchanged.
	 */
	public ConsoleMgrCanonical(String... args)
	{
		this.args=new ObjectArrayList<>(args);
		if(this.args.isEmpty())this.args.add("help");
		this.argsOrigin=new ObjectArrayList<>(args);
		
		regConverter(CTypeI.of(UUID.class), UUID::fromString);
		regConverter(CTypeI.of(File.class),File::new);
		regConverter(CTypeI.of(int.class),Integer::parseInt);
		regConverter(CTypeI.of(long.class),Long::parseLong);
		regConverter(CTypeI.of(short.class),Short::parseShort);
		regConverter(CTypeI.of(byte.class),Byte::parseByte);
		regConverter(CTypeI.of(float.class),Float::parseFloat);
		regConverter(CTypeI.of(double.class),Double::parseDouble);
		regConverter(CTypeI.of(URI.class),URI::create);
		// Boolean.parseBoolean yields true only for the text true, ignoring case; any other text
		// gives false rather than an error.
		regConverter(CTypeI.BOOLEAN, Boolean::parseBoolean);
		// The bin form is the UUID encoded by FastMeta.META_UUID into a DataInOut buffer; a null
		// value yields null instead of bytes.
		regResultConverter("bin", CTypeI.of(UUID.class),(v)->{
			if(v==null)return null;
			DataInOut out=new DataInOut();
			FastMeta.META_UUID.serialize(MetaContext.STUB,v,out);
			return out.toArray();
		});
		// The json form wraps the text in double quotes, e.g. the String abc becomes the 5 UTF-8
		// bytes "abc".
		regResultConverter("json", CTypeI.of(UUID.class),(v)->{
			if(v==null)return null;
			return ("\""+v+"\"").getBytes(StandardCharsets.UTF_8);
		});
		regResultConverter("json", CTypeI.STRING,(v)->{
			if(v==null)return null;
			return ("\""+v+"\"").getBytes(StandardCharsets.UTF_8);
		});
		
	}
	
	/**
	 * Adapts a serializer that ignores the ResCtx into the context-taking form, so both kinds
	 * share one map.
	 */
	public <T> void regResultConverter(String format,CTypeI<T> type,AFunction<T,byte[]> f){
		regResultConverterCtx(format, type, (c, v)->f.apply(RU.cast(v)));
	}
	/**
	 * The inner map is created the first time a format is used; registering the same format and
	 * type again replaces the earlier function.
	 */
	public <T> void regResultConverterCtx(String format,CTypeI<T> type,ABiFunction<ResCtx,T,byte[]> f){
		resultConverters.computeIfAbsent(format,
			k->new ConcurrentHashMap<>())
				.put(type,RU.cast(f));
	}
	/**
	 * Returns the value of --key, matched ignoring case, in either the two-token form --key value
	 * or the one-token form --key=value, e.g. --file-out=a.txt gives a.txt. Consumed tokens are
	 * removed from args so they are not later taken as positional values. A found value is cached
	 * in vals; a missing key leaves no entry, because ConcurrentHashMap stores no null values, so
	 * it is searched again on the next call.
	 */
	String getByKey(String key){
		key=key.toLowerCase();
		
		if(vals.containsKey(key) && vals.get(key)==null)return null;
		return vals.computeIfAbsent(key, kk -> {
			String key1 = "--" + kk.toLowerCase();
			String key2 = "--" + kk.toLowerCase() + "=";
			
			Iterator<String> it = args.iterator();
			while(it.hasNext()) {
				String t = it.next(), k = t.toLowerCase();
				if(k.equals(key1)) {
					// A bare --key as the last token has no value to take, which is reported as an
					// exception rather than as a missing option.
					if (!it.hasNext()) {
						throw new UnsupportedOperationException("Value not set for key: " + key1);
					}
					// The option token is removed first, then the iterator advances and removes
					// the value token, so both leave args.
					it.remove();
					String r = it.next();
					it.remove();
					return r;
				}else if(k.startsWith(key2)) {
					it.remove();
					return  t.split("=")[1];
				}
			}
			return null;
		});
	}
	
	/**
	 * Reports whether --flag appears, ignoring case, and removes its first occurrence from args.
	 * Both true and false are cached per lowercased name, so a repeated query gives the same
	 * answer without rescanning, even though the token is already gone.
	 */
	boolean getFlag(String flag){
		return flags
			.computeIfAbsent(flag.toLowerCase(),key->{
			String key1="--"+key.toLowerCase();
			
			for (Iterator<String> it = args.iterator(); it.hasNext(); ) {
				String  k = it.next().toLowerCase();
				if (k.equals(key1)) {
					it.remove();
					return true;
				}
			}
			return false;
		});
	}
	
	/**
	 * Registers or replaces the string parser for this type; convert also stores the enum,
	 * collection and array parsers it builds here.
	 */
	public void regConverter(CTypeI<?> type,AFunction<String,Object> f){
		converters.put(type,f);
	}
	/**
	 * A type with no registered parser gets one built and cached on first use: enums by constant
	 * name through Enum.valueOf, which is case-sensitive and throws for unknown names; List or Set
	 * types and arrays by splitting on commas and converting each piece to the component type. Any
	 * other type fails with IllegalStateException.
	 */
	public Object convert(CTypeI<?>type,String s){
		if(type.instanceOf(String.class))return s;
		AFunction<String,Object> f=converters.get(type);
		if(f==null) {
			if (type.isEnum()) {
				f=v->Enum.valueOf((Class)RU.cast(type.getRaw()),v);
				converters.put(type,f);
				return f.apply(s);
			}
			if (type.instanceOf(Collection.class)) {
				CTypeI<Object> c = type.getComponent();
				f=v->{
					// Splits only at commas not preceded by a backslash, e.g. a,b\,c gives a and
					// b\,c, with the backslash kept in the element; a comma in first position does
					// not split, because the lookbehind needs a preceding character.
					String[]vv=v.split("(?<=[^\\\\]),");
					Collection<?>res;
					// Only List and Set targets have a concrete implementation; any other
					// collection type fails when the parser runs.
					if(type.instanceOf(List.class))res=new ObjectArrayList<>();
					else if(type.instanceOf(Set.class))res=new ObjectOpenHashSet<>();
					else throw new UnsupportedOperationException();
					
					for(String e:vv){
						res.add(RU.cast(convert(c,e)));
					}
					return RU.cast(res);
				};
				converters.put(type,f);
				return f.apply(s);
			}
			if (type.isArray()) {
				CTypeI<Object> c = type.getComponent();
				f=v->{
					// Arrays use a plain comma split, e.g. 1,2,3 for int[] gives three elements;
					// Array.set unboxes each converted value into a primitive slot.
					String[]vv=v.split(",");
					Object res=Array.newInstance(c.getRaw2(),vv.length);
					int i=0;
					for(String e:vv){
						Array.set(res,i++,convert(c, e));
					}
					return RU.cast(res);
				};
				converters.put(type,f);
				return f.apply(s);
			}
			throw new IllegalStateException("converter not found for "+type);
		}
		return f.apply(s);
	}
	
	/**
	 * Inserts a dash only where an upper-case letter or digit follows a lower-case character and
	 * keeps a run of them together, e.g. fileOutFormat gives file-out-format, getV2 gives get-v2
	 * and getHTTPValue gives get-httpvalue.
	 */
	String convertMethodName(String s){
		StringBuilder sb=new StringBuilder();
		boolean flag=true;
		for(int i=0;i<s.length();i++){
			char ch=s.charAt(i);
			if(flag) {
				if (Character.isUpperCase(ch) || Character.isDigit(ch)) {
					sb.append(Character.toLowerCase(ch));
				}
				else {
					flag=false;
					sb.append(ch);
				}
			} else{
				if (Character.isUpperCase(ch) || Character.isDigit(ch)) {
					sb.append("-").append(Character.toLowerCase(ch));
					flag=true;
				}
				else {
					sb.append(ch);
				}
			}
		}
		return sb.toString();
	}
	
	String buildHelpForMethod(CTypeI<?> c,Method m){
		AString s= AString.of();
		s.add("Method: ");
		if(m.isAnnotationPresent(Alias.class))s.add(m.getAnnotation(Alias.class).value()).add(", ");
		s.add(convertMethodName(m.getName())).add("\n");
		
		Doc d = m.getAnnotation(Doc.class);
		if(d!=null){
			s.add(d.value()).add("\n");
		}
		Example[]examples=m.getAnnotationsByType(Example.class);
		for(Example ex:examples){
			s.styleForeground(AString.Style.BRIGHT, 150, 255, 150)
				.add(buildExampleString(ex.value()))
				.styleClear();
		}
		Parameter[]parameters=m.getParameters();
		CTypeI<?>[]pt= c.resolveTypeArgs(m);
		s.add("\n");
		boolean withTypes = getFlag("with-types");
		
		for(int i=0;i<parameters.length;i++){
			Parameter p=parameters[i];
			// len marks where this parameter's text starts; the visible width counted from there
			// positions the @Doc and example text.
			int len=s.length();
			s.addSpace(4);
			Optional option = p.getAnnotation(Optional.class);
			if(p.isAnnotationPresent(StdIn.class))s.add("#");
			if(option!=null)s.style(AString.Style.DIM).add("[");
			else s.add("<");
			Alias alias = p.getAnnotation(Alias.class);
			if(alias!=null){
				if(option!=null)
					s.add("--");
				s.add(alias.value());
				if(option!=null)s.add("|");
			}
			if(option!=null)s.add("--");
			if(option!=null || alias==null)s.add(convertMethodName(p.getName()));
			
			if(withTypes){
				s.style(AString.Style.DIM);
				s.add(":").add(pt[i]);
				s.styleClear();
			}
			if(option!=null) {
				if(!option.value().isEmpty()) {
					s.color(AString.Color.GREEN).add(" (").add(option.value()).add(")").styleClear();
					
				}
				s.add("]").styleClear();
			} else{
				s.add(">");
			}
			int lenD=s.calcVisibleSymbols(len);
			Doc dd = p.getAnnotation(Doc.class);
			if(dd!=null){
				s.addWithAlign(70,lenD,30,dd.value());
			}
			Example[]examples2=p.getAnnotationsByType(Example.class);
			if(examples2.length>0){
				for(Example ex:examples2){
					// When a @Doc line already followed the parameter, examples start from offset
					// 0 instead of the parameter's width.
					s.styleForeground(AString.Style.BRIGHT, 150, 255, 150)
						.addWithAlign(70,dd==null?lenD:0,30,buildExampleString(ex.value()))
						.styleClear();
				}
			}
			
			// Without doc or examples nothing has ended the line yet, so a newline is added here.
			if(dd==null && examples2.length==0)s.add("\n");
			if(pt[i].isEnum()){
				s.style(AString.Style.ITALIC).addSpace(4).add("Possible values: ")
					.add(Flow.flow(pt[i].getEnumValues())
						.map(v->AString.of().style(AString.Style.BRIGHT).style(AString.Style.ITALIC)
							.add(v)
							.styleClear())
						.join(", "))
					.styleClear()
					.add("\n");
				
				
			}
			if(p.isAnnotationPresent(StdIn.class)){
				s.style(AString.Style.ITALIC).addSpace(4)
					.add("The argument can accept data from standard input\n")
					.styleClear();
			}
			s.add("\n");
		}
		addRequiredHelp(s);
		
		return s.toString();
	}
	
	/**
	 * The global output options are read first so their tokens leave args before positional values
	 * are taken. The returned future is also stored in the executionResultFuture field, which the
	 * callbacks below read when they fire.
	 */
	public ARFuture<Object> execute(CTypeI<?> type,Object api,Method m){
		
		
		executionResultFuture=ARFuture.make();
		CTypeI<?> rt= type.resolveReturnType(m);
		String fileOutFormat= getByKey("file-out-format");
		String fileOut= getByKey("file-out");
		String consoleFormat= getByKey("console");
		String fileAppend= String.valueOf(getFlag("file-out-append"));
		
		// In help mode nothing is invoked: an @Api method's return type is dispatched with a null
		// object so its commands can be listed; otherwise this method's usage is printed.
		if(helpMode){
			if(m.isAnnotationPresent(Api.class)){
				return execute(rt,null);
			}
			result(CTypeI.STRING, buildHelpForMethod(type,m), fileOut, fileOutFormat, consoleFormat, fileAppend
				);
			executionResultFuture.tryDone(null);
			return executionResultFuture;
		}
		
		Object[]aa=new Object[m.getParameterCount()];
		CTypeI<?>[]pt= type.resolveTypeArgs(m);
		// skip leading options to find the first positional argument
		int ia=0;
		while(ia<args.size()){
			String a=args.get(ia);
			if(!a.startsWith("--"))break;
			// An option without = is taken to use the next token as its value, so --foo 1 x gives
			// ia=2 while --foo=1 x gives ia=1.
			if(a.matches("--\\w+=.*"))ia++;
			else ia+=2;
		}
		for(int i=0;i<aa.length;i++){
			Parameter p=m.getParameters()[i];
			Alias alias = p.getAnnotation(Alias.class);
			
			String pn1=convertMethodName(p.getName()),
				pn2=alias==null?null:alias.value();
			
			Optional optional=p.getAnnotation(Optional.class);
			
			if(optional==null){
				String val;
				// Standard input is used only when --stdin was given and the parameter is @StdIn;
				// otherwise the token at ia is removed, so the next required parameter finds its
				// token at the same index.
				if(getFlag("stdin") && p.isAnnotationPresent(StdIn.class))
				{
					try{
						val=new String(stdin.readAllBytes());
						
					}catch (IOException e){
						RU.error(e);
						executionResultFuture.error(e);
						return executionResultFuture;
					}
					
				}else {
					val = ia < args.size() ? args.remove(ia) : null;
				}
				// A missing required value fails the returned future instead of throwing.
				if(val==null){
					IllegalStateException ex = new IllegalStateException("Value is not specified for: " + convertMethodName(p.getName()));
					executionResultFuture.error(ex);
					return executionResultFuture;
				}
				aa[i] = convert(pt[i],val);
				
			}else{
				String val;
				
				// Boolean options are flags: --name present gives true and absent gives false, so
				// val is not null after this step.
				if(pt[i].getRaw2()==boolean.class || pt[i].getRaw2()==Boolean.class){
					val= String.valueOf(getFlag(pn1));
				}else val=getByKey(pn1);
				
				// Fallback order for a missing option: the alias, then a non-empty @Optional
				// default, then standard input for @StdIn parameters, read here without needing
				// --stdin.
				if(val==null && pn2!=null) {
					if(pt[i].getRaw2()==boolean.class || pt[i].getRaw2()==Boolean.class){
						val= AString.of().add(getFlag(pn2)).toString();
					}else val=getByKey(pn2);
					
				}
				if(val==null && !optional.value().isEmpty())val=optional.value();
				if(val==null && p.isAnnotationPresent(StdIn.class)){
					try{
						val=new String(stdin.readAllBytes());
					}catch(IOException e){
						RU.error(e);
						executionResultFuture.error(e);
						return executionResultFuture;
					}
				}
				// Parameters named like the global output options also take over those settings
				// for this call.
				if(Objects.equals(pn1,"file-out") || Objects.equals(pn2,"file-out")){
					fileOut=val;
				}
				if(Objects.equals(pn1,"file-out-format") || Objects.equals(pn2,"file-out-format")){
					fileOutFormat=val;
				}
				if(Objects.equals(pn1,"console") || Objects.equals(pn2,"console")){
					consoleFormat=val;
				}
				if(Objects.equals(pn1,"file-out-append") || Objects.equals(pn2,"file-out-append")){
					fileAppend=val;
				}
				
				// An option with no value leaves null in the argument array; Method.invoke rejects
				// null for a primitive parameter, and that error fails the future.
				if(val!=null)
					aa[i]=convert(pt[i],val);
				
			}
		}
		// Copies that the callback lambdas below can capture; they run when the returned future or
		// event source fires.
		String fileOutFinal=fileOut;
		String fileOutFormatFinal=fileOutFormat;
		String consoleFormatFinal=consoleFormat;
		String fileAppendFinal=fileAppend;
		Object res;
		try {
			res=m.invoke(api,aa);
		}catch (InvocationTargetException e){
			// The cause is unwrapped so the future fails with what the method itself threw, not
			// with the reflection wrapper.
			e.getCause().printStackTrace();
			executionResultFuture.error(e.getCause());
			return executionResultFuture;
		}catch (Exception e){
			executionResultFuture.error(e);
			return executionResultFuture;
		}
		// A runtime class that is a subtype of the declared return type replaces it, so
		// serializers registered for the concrete type are found; e.g. a method declared to return
		// Object that returns a UUID is output as a UUID.
		if(res!=null){
			CTypeI<?> rt2 = CTypeI.of(res.getClass());
			if(rt2.instanceOf(rt))rt=rt2;
		}
		// void completes with null; an AFuture completes the result with null when it finishes;
		// each value from an event source or ARFuture is output or dispatched; any other value is
		// output at once or, for @Api methods, dispatched as the next command object.
		if(rt.instanceOf(void.class)){
			executionResultFuture.tryDone(null);
		}
		else if(rt.instanceOf(AFuture.class)) {
			RU.<AFuture>cast(res)
				.to(() -> executionResultFuture.tryDone(null))
				.onError(executionResultFuture::error);
		}else if(rt.instanceOf(EventConsumer.class)) {
			CTypeI<?> finalRt = rt;
			RU.<EventConsumer>cast(res)
				.add(v -> {
					// The element type is the return type's component, or Object when there is
					// none, narrowed to the value's runtime class when that is a subtype.
					CTypeI<Object> c = finalRt.getComponent();
					if (c == null) c = CTypeI.of(Object.class);
					if (v != null) {
						CTypeI<?> rt2 = CTypeI.of(v.getClass());
						if (rt2.instanceOf(c)) c = RU.cast(rt2);
					}
					if (m.isAnnotationPresent(Api.class)) {
						execute(c, v).to(executionResultFuture);
					} else {
						result(c, v, fileOutFinal, fileOutFormatFinal,
							consoleFormatFinal, fileAppendFinal
						);
						executionResultFuture.tryDone(v);
					}
				});
		}else if(rt.instanceOf(ARFuture.class)) {
			CTypeI<?> finalRt = rt;
			RU.<ARFuture<Object>>cast(res)
				.to(v -> {
					CTypeI<Object> c = finalRt.getComponent();
					if (c == null) c = CTypeI.of(Object.class);
					if (v != null) {
						CTypeI<?> rt2 = CTypeI.of(v.getClass());
						if (rt2.instanceOf(c)) c = RU.cast(rt2);
					}
					if (m.isAnnotationPresent(Api.class)) {
						execute(c, v).to(executionResultFuture);
					} else {
						result(c, v, fileOutFinal, fileOutFormatFinal,
							consoleFormatFinal, fileAppendFinal
						);
						executionResultFuture.tryDone(v);
					}
				})
				.onError(executionResultFuture::error);
		}else{
			if(m.isAnnotationPresent(Api.class)){
				execute(rt,res).to(executionResultFuture);
			}else {
				result(rt, res, fileOut, fileOutFormat, consoleFormat, fileAppend);
				executionResultFuture.tryDone(res);
			}
		}
		
		return executionResultFuture;
	}
	/**
	 * Writes val to a file when fileOutStr is set and always to the console, each in its own
	 * format, with human as the default. Serializers are looked up by the value's type; when none
	 * exists, human falls back to the value's AString text and any other format throws
	 * UnsupportedOperationException. Both outputs share one ResCtx, so a fileName set during the
	 * file write is still set when the console serializer runs.
	 */
	public void result(CTypeI<?> type,Object val,String fileOutStr,String fileOutFormatStr,String consoleFormatStr,
		String fileAppend
	){
		if(fileOutFormatStr==null){
			fileOutFormatStr="human";
		}else{
			fileOutFormatStr=fileOutFormatStr.toLowerCase();
		}
		ResCtx ctx=new ResCtx();
		// Anything other than the text true, ignoring case, means overwrite.
		if(fileAppend!=null){
			ctx.append=Boolean.parseBoolean(fileAppend);
		}
		if(fileOutStr!=null){
			File f=new File(fileOutStr);
			
			byte[]data;
			Map<CTypeI<?>,ABiFunction<ResCtx,Object,byte[]>> formatMap = resultConverters.get(fileOutFormatStr);
			if(formatMap==null || formatMap.get(type)==null){
				if(fileOutFormatStr.equals("human")){
					data=AString.of().add(val).getBytes();
				}else throw new UnsupportedOperationException("unsupported format ["+fileOutFormatStr+"] for: "+val);
			}else{
				ABiFunction<ResCtx,Object,byte[]>ff=formatMap.get(type);
				data=ff.apply(ctx,val);
				// A serializer may name a suffix, e.g. --file-out out with fileName key1 writes to
				// out-key1.
				if(ctx.fileName!=null){
					f=new File(fileOutStr+"-"+ctx.fileName);
				}
			}
			try{
				Log.debug("Write file $fileName","fileName",f);
				// An existing file is appended to or truncated according to ctx.append, and a
				// missing one is created; write errors go to RU.error and do not stop the console
				// output.
				Files.write(Paths.get(f.toURI()), data,
					f.exists()?(ctx.append?StandardOpenOption.APPEND: StandardOpenOption.TRUNCATE_EXISTING):
					StandardOpenOption.CREATE
				);
			}catch (Exception  e){
				RU.error(e);
			}
		}
		if(consoleFormatStr==null)consoleFormatStr="human";
		{
			Map<CTypeI<?>,ABiFunction<ResCtx,Object,byte[]>> formatMap = resultConverters.get(consoleFormatStr);
			if(formatMap==null || formatMap.get(type)==null){
				if(consoleFormatStr.equals("human")){
					System.out.println(AString.of().add(val));
				}else throw new UnsupportedOperationException("unsupported format ["+consoleFormatStr+"] for: "+val);
			}else{
				// Formatted console output is written as raw bytes with no trailing newline,
				// unlike the human form, which println ends with one.
				byte[]data=formatMap.get(type).apply(ctx,val);
				try{
					System.out.write(data);
					System.out.flush();
				}catch (IOException e){
					RU.error(e);
				}
			}
		}
		
	}
	
	/**
	 * Program name shown in help hints and substituted for exCmd in examples; subclasses can
	 * override it.
	 */
	public String getAppName(){
		return "app";
	}
	/**
	 * --loggerConsole turns on coloured console logging, and the first object passed becomes
	 * rootApi, which showHelp restarts from.
	 */
	public ARFuture<Object> execute(Object api){
		if(getFlag("loggerConsole")){
			Log.printConsoleColored(new LogFilter());
		}
		if(rootApi==null)rootApi=api;
		return execute(CTypeI.of(api.getClass()),api);
	}
	
	/**
	 * Candidate commands: public methods from getAllMethods, minus those declared by Object, such
	 * as toString.
	 */
	private Flow<Method> getMethods(CTypeI<?> type){
		return type.getAllMethods()
			.filter(Mods::isPublic)
			.filter(m->m.getDeclaringClass()!=Object.class);
		
	}
	
	private void printHelpApi(CTypeI<?>type){
		AString s = AString.of();
		s.style(AString.Style.BRIGHT, AString.Color.ORANGE);
		s.add("List methods ");
		s.add(type.getRawSimpleName());
		s.add("\n");
		Doc d = type.getAnnotation(Doc.class);
		if(d!=null){
			s.add(d.value()).add("\n\n");
		}
		s.styleClear();
		
		boolean withTypes=getFlag("with-types");

		for(Method m:getMethods(type)){
			int len = s.length();
			s.add("<");
			String cmdName = convertMethodName(m.getName());
			s.add(cmdName);
			Alias alias = m.getAnnotation(Alias.class);
			if(alias!=null)s.add("|").add(alias.value());
			s.add(">");
			AString s1=AString.of();
			AString s2=AString.of();
			Parameter[]parameters=m.getParameters();
			CTypeI<?>[]pt= type.resolveTypeArgs(m);
			for(int i=0;i<parameters.length;i++){
				Parameter p=parameters[i];
				Optional option = p.getAnnotation(Optional.class);
				AString s_;
				if(option==null){
					s_=s1;
				}else{
					s_=s2;
				}
				s_.add(" ");
				Alias aliasParam = p.getAnnotation(Alias.class);
				if(option==null) {
					s_.add("<");
					if(aliasParam==null)s_.add(convertMethodName(p.getName()));
					else s_.add(aliasParam.value());
					if(withTypes){
						s_.style(AString.Style.DIM);
						s_.add(":");
						pt[i].getRawSimpleNameWithParameters(s_);
						s_.styleClear();
					}
					s_.add(">");
				}else{
					s_.style(AString.Style.DIM);
					s_.add("[");
					s_.add("--");
					s_.add(convertMethodName(p.getName()));
					if(aliasParam!=null){
						s_.add("|--");
						s_.add(aliasParam.value());
					}
					if(!option.value().isBlank()){
						s_.color(AString.Color.GREEN).add(" (").add(option.value()).add(")").styleClear()
							.style(AString.Style.DIM);
						
					}
					if(withTypes){
						s_.add(":");
						pt[i].getRawSimpleNameWithParameters(s_);
					}
					s_.add("]");
					s_.style(AString.Style.CLEAR);
				}
			}
			s.add(s1).add(s2);
			Doc doc = m.getAnnotation(Doc.class);
			// lend is the width of the entry line; after the first aligned block it becomes 0, so
			// later doc, example or hint lines start from the line's beginning.
			int lend=s.calcVisibleSymbols(len);
			if(doc!=null){
				s.styleForeground(AString.Style.ITALIC, 250, 250, 250)
					.addWithAlign(70,lend,60,doc.value())
					.styleClear();
				lend=0;
			}
			
			Example[] examples = m.getAnnotationsByType(Example.class);
			for(Example example:examples){
				s.styleForeground(AString.Style.BRIGHT, 150, 255, 150)
					.addWithAlign(70,lend,60,buildExampleString(example.value()))
					.styleClear();
				lend=0;
			}
			if(m.isAnnotationPresent(Api.class)) {
				s.addWithAlign(70,lend,60,AString.of().add("To view details, see ")
					.style(AString.Style.BRIGHT).add(getAppName())
					.add(" help " + Flow.flow(args).filterNot(a -> a.startsWith("--")).join(" ") + " " + cmdName)
					.styleClear().toString());
			}else
			if(doc==null && examples.length==0)s.add("\n");
			s.repeat(150,"⎼").add("\n");
		}
		addRequiredHelp(s);
		result(CTypeI.STRING,s.toString(),getByKey("file-out"),getByKey("file-out-format"),getByKey("console"),
			String.valueOf(getFlag("file-out-append")));
	}
	
	/**
	 * The local future shadows the field and is completed by the recursive call or by the chosen
	 * method's execution. With no positional token left it lists the commands in help mode, or
	 * else reports the missing command and restarts in help mode.
	 */
	public ARFuture<Object> execute(CTypeI<?> type,Object api){
		ARFuture<Object>executionResultFuture=ARFuture.make();
		int argIndex=0;
		while(argIndex<args.size()) {
			String a = args.get(argIndex);
			if(a.startsWith("--")) {
				if (a.matches("--\\w+=.*")) {
					argIndex++;
				}else{
					argIndex+=2;
				}
			}else {
				break;
			}
		}
		if(argIndex>=args.size()){
			if(helpMode){
				printHelpApi(type);
				executionResultFuture.tryDone(null);
			}else {
				System.err.println("Method is not specified: " + AString.of().add(args));
				showHelp();
				executionResultFuture.tryDone(null);
			}
			return executionResultFuture;
		}
		String a=args.get(argIndex).toLowerCase();
		// A help token turns help mode on for the rest of the run and is removed; dispatch then
		// restarts at the same level, so help followed by a command path shows help for the last
		// command reached.
		if(a.equals("help")){
			helpMode=true;
			args.remove(a);
			execute(type,api).to(executionResultFuture);
		}else {
			for (Method m : getMethods(type)) {
				Alias aliasAnnotation = m.getAnnotation(Alias.class);
				String alias=aliasAnnotation==null?null:aliasAnnotation.value();
				// The token was lowercased, so command names match ignoring case, while aliases
				// are compared with that lowercased token as is.
				if (convertMethodName(m.getName()).equals(a) || (alias != null && alias.equals(a))) {
					args.remove(a);
					execute(type, api, m).to(executionResultFuture);
					return executionResultFuture;
				}
			}
			if(helpMode) {
				printHelpApi(type);
				executionResultFuture.tryDone(null);
			}else {
				System.out.println("Method is not found: " + AString.of().add(args));
				// Dropping the unknown token from argsOrigin lets the help rerun stop at the level
				// where matching failed and list the commands available there.
				argsOrigin.remove(a);
				showHelp();
				executionResultFuture.tryDone(null);
			}
		}
		return executionResultFuture;
	}
	/**
	 * Restarts from rootApi with a fresh copy of the original arguments, so options consumed
	 * during the failed attempt are present again; the flags and vals caches are kept.
	 */
	private void showHelp(){
		helpMode=true;
		args=new ObjectArrayList<>(argsOrigin);
		execute(rootApi);
		
	}
	/**
	 * Describes the options every command accepts, followed by footer when it is set; shared by
	 * command lists and per-method help.
	 */
	private void addRequiredHelp(AString s){
		s.add("\n");
		s.add("The options are available for all commands and allow you to specify the output format for the command execution.\n");
		s.style(AString.Style.BRIGHT);
		s.add("--console <format>\n");
		s.add("--file-out <file-name>\n");
		s.add("--file-out-append\n");
		s.add("--file-out-format <format>\n\n");
		s.add("--loggerConsole\n\n");
		s.styleClear();
		s.add("Possible values for the format: ").style(AString.Style.BRIGHT).add("human").styleClear().add(", ")
			.style(AString.Style.BRIGHT).add("json").styleClear()
			.add(", ").style(AString.Style.BRIGHT).add("bin").styleClear()
			.add("\n");
		s.add("if the command supports an additional output format, this will be indicated in the help information.\n\n");
		
		s.add("If the argument is marked with the ").style(AString.Style.BRIGHT).add("#").styleClear();
		s.add(" symbol in the help information, you can use the ").style(AString.Style.BRIGHT).add("--stdin").styleClear();
		s.add(" option to specify the need to read the argument value from the standard input.\n");
		s.add("Use the ").style(AString.Style.BRIGHT).add("--with-types").styleClear()
			.add(" option to display the background information with the types of arguments.");
		s.add("\n");
		
		
		if(footer!=null)s.add(footer);
	}
	
	/**
	 * The resolver passed to addVars maps exCmd to getAppName() and every other name to ???.
	 */
	private String buildExampleString(String s){
		AString ss=AString.of();
		ss.add("Example: ").addVars(s,
			c->{
				switch(c.toString()){
					case "exCmd":{
						return getAppName();
					}
				}
				return "???";
			}
		);
		return ss.toString();
	}
	
	public void setStd(ByteArrayInputStream stdCmd){
		this.stdin=stdCmd;
	}
	
	
	InputStream stdin=System.in;
	/**
	 * Help text for a command, a parameter or a command type.
	 */
	public @Retention(RetentionPolicy.RUNTIME) @interface Doc{ String value();}
	/**
	 * A usage line shown in help, where exCmd expands to the app name; several can be attached
	 * through Examples.
	 */
	public @Retention(RetentionPolicy.RUNTIME) @Repeatable(Examples.class) @interface Example{ String value();}
	public @Retention(RetentionPolicy.RUNTIME) @Target({ElementType.METHOD,ElementType.PARAMETER,
		ElementType.TYPE,ElementType.FIELD}) @interface Examples{ Example[]value();}
	/**
	 * A second command or option name, matched alongside the kebab-case name.
	 */
	public @Retention(RetentionPolicy.RUNTIME) @interface Alias{ String value();}
	/**
	 * Marks a parameter read from --name options instead of by position; value is the default
	 * text, and an empty value means no default.
	 */
	public @Retention(RetentionPolicy.RUNTIME) @interface Optional{ String value() default"";}
	/**
	 * Lets the parameter's value come from standard input; help marks it with #.
	 */
	public @Retention(RetentionPolicy.RUNTIME) @interface StdIn{}
	public @Retention(RetentionPolicy.RUNTIME) @interface ResultFormats{ String[]value()default {};}
	/**
	 * getFlag answers by lowercased name.
	 */
	final Map<String, Boolean> flags=new ConcurrentHashMap<>();
	/**
	 * getByKey values that were found; absent options have no entry.
	 */
	final Map<String, String> vals=new ConcurrentHashMap<>();
	/**
	 * String parsers by target type, including those convert builds on first use.
	 */
	private final Map<CTypeI<?>,AFunction<String,Object>>converters=new ConcurrentHashMap<>();
	/**
	 * Format name, then value type, to serializer; read by result().
	 */
	private final Map<String,Map<CTypeI<?>,ABiFunction<ResCtx,Object,byte[]>>>resultConverters=new ConcurrentHashMap<>();
	/**
	 * The method's result is another command object, and the remaining args are dispatched against
	 * it instead of being printed.
	 */
	public @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD) @interface Api{}
	
	/**
	 * Per-output state passed to serializers; a serializer can set fileName to suffix the output
	 * file, and append reflects the file-append setting.
	 */
	public class ResCtx{
		public void setFileModeAppend(boolean f){
			fileMode=f?StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING;
		}
		public boolean isAppend(){
			return append;
		}
		
		public String getFileName(){
			return fileName;
		}
		
		public void setFileName(String name){
			fileName=name;
		}
		
		
		String fileName;
		StandardOpenOption fileMode;
		boolean toFile;
		/**
		 * Set by result(); chooses APPEND over TRUNCATE_EXISTING when the output file already
		 * exists.
		 */
		boolean append;
		public boolean isToFile(){
			return toFile;
		}
	}
	
	/**
	 * Extra text appended to every help page when non-null.
	 */
	public String footer;
	
	/**
	 * Working token list; options and positional values are removed as they are consumed.
	 */
	List<String> args;
	/**
	 * Unconsumed copy of the arguments that showHelp restarts from.
	 */
	List<String> argsOrigin;
	/**
	 * Once set it stays set, since nothing in this class turns it off.
	 */
	boolean helpMode;
	/**
	 * The first object passed to execute(Object); showHelp dispatches from it again.
	 */
	Object rootApi;
	/**
	 * Future of the most recent execute(CTypeI,Object,Method) call; replaced on each call.
	 */
	private ARFuture<Object> executionResultFuture=ARFuture.make();
}
