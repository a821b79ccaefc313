/*
 * Describes a module as four arrays (a string pool, a type registry, struct descriptors and API
 * definitions) and converts it to and from a byte stream. META_BODY writes each array as a packed
 * element count followed by its elements, in the fixed order strings, types, structs, apis, and
 * reads them back in that same order. META delegates to META_BODY and only adds exception
 * wrapping. Elements other than strings are encoded by their own type's META, so their wire forms
 * nest inside the module's bytes. Equality, hashing and the ToString output all cover the four
 * arrays element by element.
 */
package io.aether.api.aether_reflection;

import io.aether.net.fastMeta.FastMeta;
import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;


import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public class AetherModuleDescriptor implements ToString{

    public static final FastMetaType<AetherModuleDescriptor> META_BODY=new FastMetaType<AetherModuleDescriptor>() {
        @Override
        public void serialize(MetaContext context, AetherModuleDescriptor obj, DataOut out) {
            // The section order written here must match the order read in deserialize; swapping
            // two sections would misparse every byte after them.
            SerializerPackNumber.INSTANCE.put(out,obj.stringPool.length);
            for(String i : obj.stringPool){
                // The packed length is the UTF-8 byte count, not the character count, so a string
                // such as "é" is written as length 2 followed by two bytes.
                byte[] stringData=i.getBytes(StandardCharsets.UTF_8);
                SerializerPackNumber.INSTANCE.put(out,stringData.length);
                out.write(stringData);
            }
            SerializerPackNumber.INSTANCE.put(out,obj.typeRegistry.length);
            for(AetherTypeDescriptor i : obj.typeRegistry){
                AetherTypeDescriptor.META.serialize(context,i, out);
            }
            SerializerPackNumber.INSTANCE.put(out,obj.structs.length);
            for(AetherStructDescriptor i : obj.structs){
                AetherStructDescriptor.META.serialize(context,i, out);
            }
            SerializerPackNumber.INSTANCE.put(out,obj.apis.length);
            for(AetherApiDefinition i : obj.apis){
                AetherApiDefinition.META.serialize(context,i, out);
            }
        }

        @Override
        public AetherModuleDescriptor deserialize(MetaContext context,DataIn in) {
            try{
                int arraySize=DeserializerPackNumber.INSTANCE.put(in).intValue();
                ArrayList<String> stringPoolList=new ArrayList<>();
                for(int i=0;i<arraySize;++i){
                    // Strings are read through FastMeta.META_STRING rather than by a local
                    // length-and-bytes loop, so this read has to consume exactly what the
                    // serialize loop wrote.
                    stringPoolList.add(FastMeta.META_STRING.deserialize(context,in));
                }
                String[] stringPool=stringPoolList.toArray(new String[0]);
                int arraySize3=DeserializerPackNumber.INSTANCE.put(in).intValue();
                ArrayList<AetherTypeDescriptor> typeRegistryList=new ArrayList<>();
                for(int i=0;i<arraySize3;++i){
                    typeRegistryList.add(AetherTypeDescriptor.META.deserialize(context,in));
                }
                AetherTypeDescriptor[] typeRegistry=typeRegistryList.toArray(new AetherTypeDescriptor[0]);
                int arraySize4=DeserializerPackNumber.INSTANCE.put(in).intValue();
                ArrayList<AetherStructDescriptor> structsList=new ArrayList<>();
                for(int i=0;i<arraySize4;++i){
                    structsList.add(AetherStructDescriptor.META.deserialize(context,in));
                }
                AetherStructDescriptor[] structs=structsList.toArray(new AetherStructDescriptor[0]);
                int arraySize5=DeserializerPackNumber.INSTANCE.put(in).intValue();
                ArrayList<AetherApiDefinition> apisList=new ArrayList<>();
                for(int i=0;i<arraySize5;++i){
                    apisList.add(AetherApiDefinition.META.deserialize(context,in));
                }
                AetherApiDefinition[] apis=apisList.toArray(new AetherApiDefinition[0]);
                return new AetherModuleDescriptor(stringPool,typeRegistry,structs,apis);
            }catch (Exception e){
                // Any failure while reading, including one raised by a nested element decoder, is
                // rethrown as SecurityConnectionDropException carrying only the original message.
                throw new SecurityConnectionDropException("Body error: "+e.getMessage());
            }
        }

    };

    public static final FastMetaType<AetherModuleDescriptor> META=new FastMetaType<AetherModuleDescriptor>() {

        @Override
        public void serialize(MetaContext context, AetherModuleDescriptor obj, DataOut out) {
            META_BODY.serialize(context,obj, out);
        }

        @Override
        public AetherModuleDescriptor deserialize(MetaContext context, DataIn in) {
            // A SecurityConnectionDropException from META_BODY passes through unchanged, so its
            // "Body error" text is not wrapped again; any other exception becomes a "Hierarchy
            // error".
            try{
                return META_BODY.deserialize(context,in);
            }catch (SecurityConnectionDropException se){
                throw se;
            }catch (Exception e){
                throw new SecurityConnectionDropException("Hierarchy error: "+e.getMessage());
            }
        }

    };

    /**
     * Each null array is rejected with a NullPointerException naming the field. Arrays are stored
     * as given, not copied, so later changes to a caller's array show through the getters and
     * alter equals and hashCode.
     */
    public AetherModuleDescriptor(String[] stringPool,AetherTypeDescriptor[] typeRegistry,AetherStructDescriptor[] structs,AetherApiDefinition[] apis) {
        if (stringPool == null) {
            throw new NullPointerException("Field 'stringPool' cannot be null.");
        }
        if (typeRegistry == null) {
            throw new NullPointerException("Field 'typeRegistry' cannot be null.");
        }
        if (structs == null) {
            throw new NullPointerException("Field 'structs' cannot be null.");
        }
        if (apis == null) {
            throw new NullPointerException("Field 'apis' cannot be null.");
        }
        this.stringPool=stringPool;
        this.typeRegistry=typeRegistry;
        this.structs=structs;
        this.apis=apis;
    }

    protected final String[] stringPool;

    public String[] getStringPool(){
        return stringPool;
    }

    /**
     * Performs a linear scan using equals, so entries match by value; a null argument is found
     * only if the pool holds a null entry.
     */
    public boolean stringPoolContains(String el){
        return Arrays.asList(stringPool).contains(el);
    }

    protected final AetherTypeDescriptor[] typeRegistry;

    public AetherTypeDescriptor[] getTypeRegistry(){
        return typeRegistry;
    }

    public boolean typeRegistryContains(AetherTypeDescriptor el){
        return Arrays.asList(typeRegistry).contains(el);
    }

    protected final AetherStructDescriptor[] structs;

    public AetherStructDescriptor[] getStructs(){
        return structs;
    }

    public boolean structsContains(AetherStructDescriptor el){
        return Arrays.asList(structs).contains(el);
    }

    protected final AetherApiDefinition[] apis;

    public AetherApiDefinition[] getApis(){
        return apis;
    }

    public boolean apisContains(AetherApiDefinition el){
        return Arrays.asList(apis).contains(el);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)return true;
        if (o == null || !(o instanceof AetherModuleDescriptor)) return false;
        AetherModuleDescriptor that = (AetherModuleDescriptor)o;
        // Arrays.equals compares element by element using each element's equals, so two
        // descriptors built from distinct but equal arrays are equal; the instanceof test also
        // admits subclass instances.
        return Arrays.equals(stringPool,that.stringPool) && Arrays.equals(typeRegistry,that.typeRegistry) && Arrays.equals(structs,that.structs) && Arrays.equals(apis,that.apis);
    }

    @Override
    public int hashCode() {
        // Hashes each array by its contents, which keeps hashCode consistent with the element-wise
        // equals.
        return Objects.hash(Arrays.hashCode(stringPool),Arrays.hashCode(typeRegistry),Arrays.hashCode(structs),Arrays.hashCode(apis));
    }

    @Override
    public String toString() {
        return toString2();
    }

    @Override
    public AString toAString(AString sb) {
        sb.add("AetherModuleDescriptor(");
        sb.add("stringPool:");sb.add(stringPool);
        sb.add(", ");sb.add("typeRegistry:");sb.add(typeRegistry);
        sb.add(", ");sb.add("structs:");sb.add(structs);
        sb.add(", ");sb.add("apis:");sb.add(apis);
        sb.add(')');
        return sb;
    }

}
